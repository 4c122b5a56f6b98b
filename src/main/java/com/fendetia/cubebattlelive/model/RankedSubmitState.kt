/*
 * Tracks a ranked submission's progress: idle, in progress, done, or failed with a message.
 */
package com.fendetia.cubebattlelive.model

sealed class RankedSubmitState {
    data object Idle : RankedSubmitState()
    data object Submitting : RankedSubmitState()
    data object Done : RankedSubmitState()
    data class Error(val message: String) : RankedSubmitState()
}
