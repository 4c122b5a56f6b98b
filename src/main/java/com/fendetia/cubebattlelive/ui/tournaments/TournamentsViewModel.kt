/*
 * Holds Compose-observable state for a tournaments screen, filled from ApiService through apiCall.
 * refresh runs at construction, and each registration action reloads the whole feed after its
 * request. After a reload, the open detail is re-resolved by id so it shows fresh data. Register,
 * withdraw and check-in share one busyId guard, so only one of them runs at a time, while attempt
 * starts use their own attemptStarting flag. ApiException messages go to actionError, except in
 * submitAttempt, which hands them to its callback.
 */
package com.fendetia.cubebattlelive.ui.tournaments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendetia.cubebattlelive.network.ApiException
import com.fendetia.cubebattlelive.network.ApiService
import com.fendetia.cubebattlelive.network.CheckInRequest
import com.fendetia.cubebattlelive.network.MobileTournament
import com.fendetia.cubebattlelive.network.RegisterTournamentRequest
import com.fendetia.cubebattlelive.network.TournamentAttempt
import com.fendetia.cubebattlelive.network.TournamentAttemptStartRequest
import com.fendetia.cubebattlelive.network.TournamentSubmissionRequest
import com.fendetia.cubebattlelive.network.apiCall
import kotlinx.coroutines.launch

/**
 * Tournaments state: the tournament feed, the list filter, registration
 * actions and live tournament attempts.
 */
class TournamentsViewModel(private val api: ApiService) : ViewModel() {

    var tournaments by mutableStateOf<List<MobileTournament>>(emptyList())
        private set
    /**
     * Unlike the other fields, the setter is public, so the UI changes the filter directly and
     * visibleTournaments follows it on the next read.
     */
    var filter by mutableStateOf(TournamentFilter.UPCOMING)
    var isLoading by mutableStateOf(false)
        private set
    var actionError by mutableStateOf<String?>(null)
        private set
    /**
     * The id of the tournament whose action is in flight; while it is non-null, action ignores
     * every new request.
     */
    var busyId by mutableStateOf<String?>(null)
        private set
    var selected by mutableStateOf<MobileTournament?>(null)
        private set
    /** Active tournament attempt, if one is open. */
    var attempt by mutableStateOf<TournamentAttempt?>(null)
        private set
    var attemptStarting by mutableStateOf(false)
        private set

    /**
     * Recomputed on each access, not stored. UPCOMING and RESULTS split the feed by isComplete,
     * while MINE may overlap either of them.
     */
    val visibleTournaments: List<MobileTournament>
        get() = when (filter) {
            TournamentFilter.UPCOMING -> tournaments.filter { !it.isComplete }
            TournamentFilter.MINE -> tournaments.filter { it.isRegistered }
            TournamentFilter.RESULTS -> tournaments.filter { it.isComplete }
        }

    init {
        refresh()
    }

    fun refresh() {
        isLoading = true
        viewModelScope.launch {
            try {
                tournaments = apiCall { api.tournaments() }.tournaments
                // Swaps the open detail for the reloaded copy with the same id. If that id is gone
                // from the new feed, selected becomes null and the detail closes.
                selected = selected?.let { open -> tournaments.firstOrNull { it.id == open.id } }
            } catch (error: ApiException) {
                actionError = error.message
            } finally {
                isLoading = false
            }
        }
    }

    fun open(tournament: MobileTournament) {
        selected = tournament
    }

    fun openById(id: String) {
        // If the id is not in the current feed, selected is left as it was rather than cleared.
        tournaments.firstOrNull { it.id == id }?.let { selected = it }
    }

    fun closeDetail() {
        selected = null
    }

    fun register(tournament: MobileTournament) {
        action(tournament.id) { apiCall { api.registerTournament(RegisterTournamentRequest(tournament.id)) } }
    }

    fun withdraw(tournament: MobileTournament) {
        action(tournament.id) { apiCall { api.withdrawTournament(RegisterTournamentRequest(tournament.id)) } }
    }

    fun checkIn(tournament: MobileTournament) {
        action(tournament.id) { apiCall { api.checkIn(CheckInRequest(tournament.id)) } }
    }

    private fun action(id: String, block: suspend () -> Unit) {
        // A second tap while any action runs is dropped without an error, even when it is for a
        // different tournament.
        if (busyId != null) return
        busyId = id
        actionError = null
        viewModelScope.launch {
            try {
                block()
                // If block succeeds but this reload throws, actionError is set and the feed keeps
                // its old values.
                tournaments = apiCall { api.tournaments() }.tournaments
                selected = selected?.let { open -> tournaments.firstOrNull { it.id == open.id } }
            } catch (error: ApiException) {
                actionError = error.message
            } finally {
                busyId = null
            }
        }
    }

    /**
     * Starts a tournament attempt; ignored while another one is still starting.
     */
    fun startAttempt(tournament: MobileTournament) {
        if (attemptStarting) return
        attemptStarting = true
        actionError = null
        viewModelScope.launch {
            try {
                // Replaces any attempt already held with the one the server returns.
                attempt = apiCall { api.startTournamentAttempt(TournamentAttemptStartRequest(tournament.id)) }
            } catch (error: ApiException) {
                actionError = error.message
            } finally {
                attemptStarting = false
            }
        }
    }

    /** Submits a tournament attempt, clears it and refreshes; onDone gets null or the error message. */
    fun submitAttempt(tournament: MobileTournament, timeMs: Int?, penalty: String, onDone: (String?) -> Unit) {
        // Failures reach only onDone; actionError is never touched here.
        viewModelScope.launch {
            try {
                apiCall {
                    api.submitTournamentAttempt(
                        TournamentSubmissionRequest(
                            tournamentId = tournament.id,
                            timeMs = timeMs,
                            penalty = penalty
                        )
                    )
                }
                attempt = null
                // refresh launches its own coroutine, so onDone(null) runs before the reloaded
                // feed arrives.
                refresh()
                onDone(null)
            } catch (error: ApiException) {
                onDone(error.message)
            }
        }
    }

    /** Clears the current attempt. */
    fun dismissAttempt() {
        // Changes only local state; nothing is sent to the server.
        attempt = null
    }
}
