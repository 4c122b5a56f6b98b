/*
 * Mirrors the session repository's state for the root UI and, on creation, loads preferences, then
 * solves, then bootstraps the session in one coroutine. A second coroutine requests a solve sync
 * on signed-in states, and logout ends the session before clearing local solves.
 */
package com.fendetia.cubebattlelive.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendetia.cubebattlelive.data.SessionRepository
import com.fendetia.cubebattlelive.data.SessionState
import com.fendetia.cubebattlelive.data.SolveRepository
import com.fendetia.cubebattlelive.data.UserPrefsRepository
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Root ViewModel: mirrors the app's auth/session state and triggers the
 * initial load + post-login sync.
 */
class AppViewModel(
    private val sessionRepository: SessionRepository,
    private val solveRepository: SolveRepository,
    private val userPrefsRepository: UserPrefsRepository,
) : ViewModel() {

    val state: StateFlow<SessionState> = sessionRepository.state

    init {
        viewModelScope.launch {
            userPrefsRepository.load()
            solveRepository.load()
            sessionRepository.bootstrap()
        }

        viewModelScope.launch {
            // StateFlow delivers its current value first and skips equal values, so a session
            // already signed in requests a sync at once and each new SignedIn value requests
            // another.
            sessionRepository.state.collect { session ->
                if (session is SessionState.SignedIn) {
                    solveRepository.requestSync()
                }
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Logout runs before clearLocal.
            sessionRepository.logout()
            solveRepository.clearLocal()
        }
    }
}
