/*
 * Runs a speedcubing timer as a state machine driven by the UI's pressDown and release calls,
 * exposing phase, stoppedTimeMs and currentScramble as Compose state. A solve goes from IDLE,
 * through optional INSPECTION, to HOLDING. A coroutine on the given scope raises HOLDING to READY
 * after 550 ms, and release from READY starts TIMING. The next pressDown stops the timer and
 * reports time, scramble and penalty through onStop. A further press from STOPPED draws a new
 * scramble and starts over. All times come from System.nanoTime.
 */
package com.fendetia.cubebattlelive.timer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fendetia.cubebattlelive.model.CubeEvent
import com.fendetia.cubebattlelive.model.SolvePenalty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TimerEngine(
    private val scope: CoroutineScope,
    private val onReadyHaptic: () -> Unit = {}
) {
    enum class Phase { IDLE, INSPECTION, HOLDING, READY, TIMING, STOPPED }

    var phase by mutableStateOf(Phase.IDLE)
        private set

    var stoppedTimeMs by mutableStateOf(0L)
        private set

    var currentScramble by mutableStateOf("")
        private set

    // The inspection penalty is fixed when timing starts and reported at stop. It is cleared by a
    // new inspection or scramble.
    private var pendingPenalty: SolvePenalty = SolvePenalty.NONE

    // Non-null only between the start and stop of timing.
    private var startNanos: Long? = null
    // Non-null means this solve uses inspection. release reads it both to choose where an early
    // release returns to and to work out the penalty.
    private var inspectionStartNanos: Long? = null
    private var holdJob: Job? = null

    fun prepare(event: CubeEvent) {
        currentScramble = ScrambleGenerator.generate(event)
    }

    fun pressDown(event: CubeEvent, inspectionEnabled: Boolean, onStop: (Long, String, SolvePenalty) -> Unit) {
        when (phase) {
            Phase.TIMING -> {
                // Read before phase changes, because elapsedMs returns the stored stoppedTimeMs
                // once phase is no longer TIMING.
                stoppedTimeMs = elapsedMs()
                phase = Phase.STOPPED
                startNanos = null
                onStop(stoppedTimeMs, currentScramble, pendingPenalty)
                inspectionStartNanos = null
            }

            Phase.IDLE -> {
                if (inspectionEnabled) startInspection() else beginHold()
            }

            Phase.INSPECTION -> beginHold()
            Phase.STOPPED -> {
                currentScramble = ScrambleGenerator.generate(event)
                stoppedTimeMs = 0L
                pendingPenalty = SolvePenalty.NONE
                if (inspectionEnabled) startInspection() else beginHold()
            }

            // Extra presses while already holding are ignored.
            Phase.HOLDING, Phase.READY -> Unit
        }
    }

    fun release() {
        when (phase) {
            Phase.HOLDING -> {
                holdJob?.cancel()
                // Letting go before 550 ms cancels the pending READY. The inspection start is
                // kept, so the inspection clock keeps running.
                phase = if (inspectionStartNanos != null) Phase.INSPECTION else Phase.IDLE
            }

            Phase.READY -> {
                holdJob?.cancel()
                // Inspection is measured up to the moment of release, for example 16200 ms gives
                // 16.2 s, which is PLUS_TWO.
                val inspectionSeconds = if (inspectionStartNanos != null) inspectionElapsedMs() / 1000.0 else 0.0
                // Inspection overrun: 15s or more is +2, 17s or more is DNF
                pendingPenalty = when {
                    inspectionStartNanos == null -> SolvePenalty.NONE
                    inspectionSeconds >= 17.0 -> SolvePenalty.DNF
                    inspectionSeconds >= 15.0 -> SolvePenalty.PLUS_TWO
                    else -> SolvePenalty.NONE
                }
                startNanos = System.nanoTime()
                stoppedTimeMs = 0L
                phase = Phase.TIMING
            }

            else -> Unit
        }
    }

    // Drops any solve in progress and returns to IDLE, cancelling a pending hold so it cannot
    // later flip the phase to READY.
    fun nextScramble(event: CubeEvent) {
        currentScramble = ScrambleGenerator.generate(event)
        phase = Phase.IDLE
        stoppedTimeMs = 0L
        startNanos = null
        inspectionStartNanos = null
        pendingPenalty = SolvePenalty.NONE
        holdJob?.cancel()
    }

    fun elapsedMs(): Long {
        val start = startNanos ?: return stoppedTimeMs
        return if (phase != Phase.TIMING) {
            stoppedTimeMs
        } else {
            (System.nanoTime() - start) / 1_000_000
        }
    }

    fun inspectionElapsedMs(): Long {
        val start = inspectionStartNanos ?: return 0L
        return (System.nanoTime() - start) / 1_000_000
    }

    private fun beginHold() {
        phase = Phase.HOLDING
        // Cancelling the earlier job keeps a stale delay from marking this hold READY too soon.
        holdJob?.cancel()
        // The timer becomes ready only after the press has been held long enough
        holdJob = scope.launch {
            delay(550)
            // The guard stops a hold that already ended from being raised to READY.
            if (phase == Phase.HOLDING) {
                phase = Phase.READY
                onReadyHaptic()
            }
        }
    }

    private fun startInspection() {
        inspectionStartNanos = System.nanoTime()
        // Each new inspection starts with no penalty.
        pendingPenalty = SolvePenalty.NONE
        phase = Phase.INSPECTION
    }
}
