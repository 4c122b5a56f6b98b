package com.fendetia.cubebattlelive.ui.timer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.fendetia.cubebattlelive.data.SolveRepository
import com.fendetia.cubebattlelive.data.UserPrefsRepository
import com.fendetia.cubebattlelive.model.CubeEvent
import com.fendetia.cubebattlelive.model.RankedAttempt
import com.fendetia.cubebattlelive.model.RankedAttemptFormat
import com.fendetia.cubebattlelive.model.RankedSubmitState
import com.fendetia.cubebattlelive.model.SolvePenalty
import com.fendetia.cubebattlelive.model.SolveRecord
import com.fendetia.cubebattlelive.network.ApiException
import com.fendetia.cubebattlelive.network.ApiService
import com.fendetia.cubebattlelive.network.AuthTokenHolder
import com.fendetia.cubebattlelive.network.RankedSolveSubmission
import com.fendetia.cubebattlelive.network.RankedSubmitRequest
import com.fendetia.cubebattlelive.network.apiCall
import com.fendetia.cubebattlelive.timer.TimerEngine

import java.time.Instant

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TimerViewModel(
    private val solveRepository: SolveRepository,
    private val prefs: UserPrefsRepository,
    private val api: ApiService,
) : ViewModel() {

    val engine = TimerEngine(viewModelScope)

    val selectedEvent: StateFlow<CubeEvent> = prefs.selectedEvent
    val inspectionEnabled: StateFlow<Boolean> = prefs.inspectionEnabled

    /**
     * Filtered by apiValue because SolveRecord stores the event as its API string; stops
     * collecting 5 s after the last subscriber leaves.
     */
    val eventSolves: StateFlow<List<SolveRecord>> = combine(
        solveRepository.solves,
        prefs.selectedEvent,
    ) { solves, event ->
        solves.filter { it.event == event.apiValue }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Live state of an in-progress ranked attempt; null when not in ranked mode. */
    var rankedAttempt by mutableStateOf<RankedAttempt?>(null)
        private set

    /** Counts started attempts, so a submission's answer reaches only the attempt it was sent for. */
    private var attemptsStarted = 0

    init {
        // Prepared with the persisted event so the first scramble matches the selection before any
        // user action.
        engine.prepare(prefs.selectedEvent.value)
        // Settings and Sessions select the event too; any change draws a scramble of the new event.
        viewModelScope.launch { prefs.selectedEvent.drop(1).collect { engine.nextScramble(it) } }
    }

    fun selectEvent(event: CubeEvent) {
        // A changed event gets its scramble from the collector above; the same event draws one here.
        if (event == selectedEvent.value) engine.nextScramble(event) else prefs.setSelectedEvent(event)
    }

    fun toggleInspection(enabled: Boolean) {
        prefs.setInspectionEnabled(enabled)
    }

    fun pressDown() {
        engine.pressDown(
            event = selectedEvent.value,
            inspectionEnabled = inspectionEnabled.value,
        ) { elapsedMs, scramble, penalty ->
            val solve = SolveRecord.create(
                event = selectedEvent.value,
                scramble = scramble,
                rawTimeMs = elapsedMs.toInt(),
                penalty = penalty,
            )
            recordSolve(solve)
        }
    }

    /** Routes a finished solve to the active ranked attempt, or to local history. */
    private fun recordSolve(solve: SolveRecord) {
        val attempt = rankedAttempt
        // A ranked attempt only captures solves of its own event; solves of another event fall
        // through to local history. Solves arriving after the set is complete are discarded, not
        // saved locally.
        if (attempt != null && attempt.event.apiValue == solve.event) {
            if (!attempt.isComplete) {
                rankedAttempt = attempt.copy(solves = attempt.solves + solve)
            }
        } else {
            solveRepository.addSolve(solve)
        }
    }

    fun release() = engine.release()

    /** Fetches a fresh scramble for the selected event. */
    fun newScramble() = engine.nextScramble(selectedEvent.value)

    /** Updates the penalty of the most recent solve (ranked set first, else history). */
    fun setLastSolvePenalty(penalty: SolvePenalty) {
        val attempt = rankedAttempt
        // An empty ranked set falls through to editing the latest history solve even while an
        // attempt is active.
        if (attempt != null && attempt.solves.isNotEmpty()) {
            val updated = attempt.solves.toMutableList()
            val last = updated.last()
            // Only the last ranked solve is replaced; modifiedAt is refreshed to the time the
            // penalty was changed.
            updated[updated.lastIndex] = last.copy(
                penalty = penalty,
                modifiedAt = Instant.now(),
            )
            rankedAttempt = attempt.copy(solves = updated)
            return
        }
        // Takes firstOrNull, so eventSolves is assumed to list the newest solve first; an empty
        // list is a no-op.
        val last = eventSolves.value.firstOrNull() ?: return
        solveRepository.updatePenalty(last.id, penalty)
    }

    fun deleteLastSolve() {
        val attempt = rankedAttempt
        if (attempt != null && attempt.solves.isNotEmpty()) {
            // Removing a solve from the set returns it to history nowhere; it is dropped entirely.
            rankedAttempt = attempt.copy(solves = attempt.solves.dropLast(1))
            engine.nextScramble(selectedEvent.value)
            return
        }
        val last = eventSolves.value.firstOrNull() ?: return
        solveRepository.deleteSolve(last.id)
        engine.nextScramble(selectedEvent.value)
    }

    // --- Ranked attempt ----------------------------------------------------

    fun startRankedAttempt(format: RankedAttemptFormat) {
        val event = selectedEvent.value
        // Starting a new attempt replaces any existing one, including its unsubmitted solves.
        rankedAttempt = RankedAttempt(format = format, event = event)
        attemptsStarted++
    }

    fun cancelRankedAttempt() {
        rankedAttempt = null
    }

    /** Submits the completed ranked set to the server. */
    fun submitRankedAttempt() {
        val attempt = rankedAttempt ?: return
        if (!attempt.isComplete) return
        // Blocks a second submission while one is in flight or after success; an Error state may
        // be resubmitted.
        if (attempt.submitState == RankedSubmitState.Submitting ||
            attempt.submitState == RankedSubmitState.Done
        ) return
        // Without a token no request is made; the attempt stays complete so the user can sign in
        // and retry.
        if (AuthTokenHolder.token == null) {
            rankedAttempt = attempt.copy(
                submitState = RankedSubmitState.Error("Sign in to submit to rankings."),
            )
            return
        }
        // Set before launching so a repeat call during the request is rejected by the check above.
        rankedAttempt = attempt.copy(submitState = RankedSubmitState.Submitting)
        val started = attemptsStarted
        viewModelScope.launch {
            val result = runCatching {
                apiCall {
                    api.submitRanked(
                        RankedSubmitRequest(
                            event = attempt.event.rankedName,
                            format = attempt.format.label,
                            solves = attempt.solves.map {
                                RankedSolveSubmission(
                                    timeMs = it.rawTimeMs,
                                    penalty = it.penalty.rankedApiValue,
                                    scramble = it.scramble,
                                )
                            },
                        ),
                    )
                }
            }
            // Re-reads rankedAttempt rather than reusing the captured one: if the attempt was
            // cancelled (null) or replaced by a new one during the request, the result is dropped;
            // otherwise only submitState changes on the current value.
            rankedAttempt = rankedAttempt?.let { current ->
                if (attemptsStarted != started) return@let current
                result.fold(
                    onSuccess = { current.copy(submitState = RankedSubmitState.Done) },
                    onFailure = {
                        val msg = (it as? ApiException)?.message
                            ?: "Submission failed. Please try again."
                        current.copy(submitState = RankedSubmitState.Error(msg))
                    },
                )
            }
        }
    }
}
