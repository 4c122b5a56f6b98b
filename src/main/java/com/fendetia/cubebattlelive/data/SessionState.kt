/*
 * The three session states the root screen switches on; only SignedIn carries the user.
 */
package com.fendetia.cubebattlelive.data

import com.fendetia.cubebattlelive.network.MobileUser

sealed interface SessionState {
    data object Loading: SessionState
    data class SignedIn(val user: MobileUser): SessionState
    data object SignedOut: SessionState
}
