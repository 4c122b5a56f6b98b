/*
 * Exposes the session and solve flows from the two repositories, plus Compose state that the
 * Profile screen reads and edits. On creation it fetches the friend list once to fill friendCount.
 * Connecting WCA, resending verification and deleting the account each clear the old messages, run
 * in viewModelScope and report through statusMessage or errorMessage. Busy flags turn away a
 * second connect or delete call while one is still running.
 */
package com.fendetia.cubebattlelive.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendetia.cubebattlelive.data.SessionRepository
import com.fendetia.cubebattlelive.data.SessionState
import com.fendetia.cubebattlelive.data.SolveRepository
import com.fendetia.cubebattlelive.model.CubeEvent
import com.fendetia.cubebattlelive.model.SolveRecord
import com.fendetia.cubebattlelive.network.ApiException
import com.fendetia.cubebattlelive.network.ApiService
import com.fendetia.cubebattlelive.network.MobileUser
import com.fendetia.cubebattlelive.network.WcaConnectRequest
import com.fendetia.cubebattlelive.network.apiCall
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Backs the Profile tab: current user, WCA connection, solve stats and account deletion. */
class ProfileViewModel(
    private val sessionRepository: SessionRepository,
    private val solveRepository: SolveRepository,
    private val api: ApiService,
) : ViewModel() {

    val sessionState: StateFlow<SessionState> = sessionRepository.state
    val solves: StateFlow<List<SolveRecord>> = solveRepository.solves

    /**
     * Seeded once from the signed-in user, which works here because user is a getter over
     * sessionState, assigned just above; the setter stays public so the screen can edit it.
     */
    var wcaId by mutableStateOf(user?.wcaId ?: "")
    var wcaBusy by mutableStateOf(false)
        private set
    var statusMessage by mutableStateOf<String?>(null)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var deleteBusy by mutableStateOf(false)
        private set
    var friendCount by mutableStateOf<Int?>(null)
        private set

    /**
     * Null whenever the session state is anything other than SignedIn.
     */
    val user: MobileUser? get() = (sessionState.value as? SessionState.SignedIn)?.user

    init {
        // Failures are ignored; friendCount then stays null.
        viewModelScope.launch {
            runCatching { apiCall { api.friends() } }
                .onSuccess { friendCount = it.friends.size }
        }
    }

    /**
     * Keeps solves whose event equals the 3x3 apiValue, drops null final times and takes the
     * minimum; times 12000, null and 9500 give 9500, and no matching times give null.
     */
    fun threeByThreePbMs(): Int? =
        solves.value.filter { it.event == CubeEvent.THREE_BY_THREE.apiValue }.mapNotNull { it.finalTimeMs }.minOrNull()

    fun connectWca() {
        // For example, " abc " is sent as "ABC"; blank input, or a call already in flight, returns
        // without doing anything.
        val cleaned = wcaId.trim().uppercase()
        if (cleaned.isEmpty() || wcaBusy) return
        wcaBusy = true
        errorMessage = null
        statusMessage = null
        viewModelScope.launch {
            try {
                apiCall { api.connectWca(WcaConnectRequest(cleaned)) }
                sessionRepository.refreshUser()
                // Prefers the ID the refreshed user now carries and falls back to the cleaned
                // input.
                wcaId = user?.wcaId ?: cleaned
                statusMessage = "WCA profile connected."
            } catch (e: ApiException) {
                errorMessage = e.message
            } finally {
                // Clears the busy flag on success and on failure alike.
                wcaBusy = false
            }
        }
    }

    fun resendVerification() {
        errorMessage = null
        statusMessage = null
        viewModelScope.launch {
            try {
                val response = apiCall { api.resendVerification() }
                // A response with sent set to false is shown as a status message, not an error.
                statusMessage = if (response.sent) "Verification email sent." else "Couldn't send just now — try later."
            } catch (e: ApiException) {
                errorMessage = e.message
            }
        }
    }

    fun deleteAccount(password: String, onDone: () -> Unit) {
        if (deleteBusy) return
        deleteBusy = true
        errorMessage = null
        viewModelScope.launch {
            val result = sessionRepository.deleteAccount(password)
            // Cleared before either branch, so a failed delete can be retried.
            deleteBusy = false
            result.onSuccess {
                // Local solves are wiped only after the server deletion succeeds, and only then is
                // onDone called.
                solveRepository.clearLocal()
                onDone()
            }.onFailure {
                errorMessage = (it as? ApiException)?.message ?: "Couldn't delete the account."
            }
        }
    }
}
