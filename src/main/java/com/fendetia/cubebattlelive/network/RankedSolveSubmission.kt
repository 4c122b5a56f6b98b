/*
 * Holds a solve's time in milliseconds, penalty and scramble as serializable fields.
 */
package com.fendetia.cubebattlelive.network

import kotlinx.serialization.Serializable

@Serializable
data class RankedSolveSubmission(
    val timeMs: Int,
    val penalty: String,
    val scramble: String
)
