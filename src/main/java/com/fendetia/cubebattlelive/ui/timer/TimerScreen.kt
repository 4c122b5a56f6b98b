/*
 * Builds the timer page: event chips and inspection switch from the view model's flows, the
 * scramble from its engine, a pressable timer face, a penalty row for the last solve, the event's
 * summary and the ranked-attempt card. TimerFace reads engine.phase on each composition and runs a
 * per-frame loop only while inspecting or timing. Its gesture handler sends pressDown on touch and
 * release on lift, leaving every phase change to the view model. RankedCard either offers formats
 * to start or shows the running attempt's progress, result, submit state and controls.
 */
package com.fendetia.cubebattlelive.ui.timer

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendetia.cubebattlelive.model.RankedAttempt
import com.fendetia.cubebattlelive.model.RankedAttemptFormat
import com.fendetia.cubebattlelive.model.RankedSubmitState
import com.fendetia.cubebattlelive.model.SolvePenalty
import com.fendetia.cubebattlelive.timer.TimerEngine.Phase
import com.fendetia.cubebattlelive.ui.sessions.EventChips
import com.fendetia.cubebattlelive.ui.sessions.SummaryCard
import com.fendetia.cubebattlelive.ui.settings.SwitchRow
import com.fendetia.cubebattlelive.ui.theme.CblCard
import com.fendetia.cubebattlelive.ui.theme.CblDanger
import com.fendetia.cubebattlelive.ui.theme.CblElectric
import com.fendetia.cubebattlelive.ui.theme.CblMuted
import com.fendetia.cubebattlelive.ui.theme.CblSuccess
import com.fendetia.cubebattlelive.ui.theme.CblWarning
import com.fendetia.cubebattlelive.ui.theme.CblWhite
import com.fendetia.cubebattlelive.util.TimeFormat

/**
 * Event, inspection, scramble, the timer face (press to arm or stop, lift to start), the last
 * solve's penalty and delete, the event's stats and the ranked attempt.
 */
@Composable
fun TimerScreen(viewModel: TimerViewModel) {
    val event by viewModel.selectedEvent.collectAsState()
    val inspection by viewModel.inspectionEnabled.collectAsState()
    val solves by viewModel.eventSolves.collectAsState()
    // Read directly, so the penalty row and RankedCard follow it only as far as the view model
    // backs it with Compose state.
    val attempt = viewModel.rankedAttempt

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        EventChips(event, viewModel::selectEvent)
        SwitchRow("Inspection (15 s)", inspection, viewModel::toggleInspection)
        Surface(shape = RoundedCornerShape(14.dp), color = CblCard, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Text(viewModel.engine.currentScramble, color = CblWhite, fontSize = 16.sp, lineHeight = 24.sp, fontFamily = FontFamily.Monospace)
                TextButton(onClick = viewModel::newScramble, modifier = Modifier.align(Alignment.End)) {
                    Text("New scramble", color = CblElectric)
                }
            }
        }
        TimerFace(viewModel, inspection)
        // The last solve is the ranked set's while it has one, else the event's newest.
        if (attempt?.solves?.isNotEmpty() == true || (attempt == null && solves.isNotEmpty())) {
            // An attempt that has started but has no solves hides the row, even when the event
            // already has solves.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { viewModel.setLastSolvePenalty(SolvePenalty.NONE) }) { Text("OK", color = CblElectric) }
                TextButton(onClick = { viewModel.setLastSolvePenalty(SolvePenalty.PLUS_TWO) }) { Text("+2", color = CblWarning) }
                TextButton(onClick = { viewModel.setLastSolvePenalty(SolvePenalty.DNF) }) { Text("DNF", color = CblDanger) }
                // No solve id is passed; the view model decides which solve is the last one.
                TextButton(onClick = viewModel::deleteLastSolve) { Text("Delete", color = CblDanger) }
            }
        }
        SummaryCard(solves)
        RankedCard(attempt, viewModel)
    }
}

@Composable
private fun TimerFace(viewModel: TimerViewModel, inspection: Boolean) {
    val engine = viewModel.engine
    val phase = engine.phase
    // Written only by the frame loop, so after a phase change it keeps its old value until the new
    // loop's first frame; STOPPED reads stoppedTimeMs instead.
    var liveMs by remember { mutableLongStateOf(0L) }
    // The running time and the inspection count advance once a frame, as an endless animation.
    LaunchedEffect(phase) {
        // phase is the value captured at launch; when it changes, LaunchedEffect cancels this loop
        // and starts another, so the condition only decides whether a launch loops at all.
        while (phase == Phase.TIMING || phase == Phase.INSPECTION) {
            // Suspends until the next frame, so liveMs is written once a frame rather than in a
            // busy loop.
            withInfiniteAnimationFrameMillis { liveMs = if (phase == Phase.TIMING) engine.elapsedMs() else engine.inspectionElapsedMs() }
        }
    }
    val (face, hint) = when (phase) {
        Phase.IDLE -> "0.00" to if (inspection) "Tap to inspect" else "Hold, then lift to start"
        Phase.INSPECTION -> when {
            // Whole seconds left, rounded up: at 3,400 ms it shows 15 - 3 = "12", and at 14,999 ms
            // it shows "1", so "0" never appears.
            liveMs < 15_000 -> "${15 - liveMs / 1000}" to "Hold, then lift to start"
            // The face only labels the 15 to 17 s window and what follows; no penalty is set here.
            liveMs < 17_000 -> "+2" to "Start now"
            else -> "DNF" to "Inspection over"
        }
        Phase.HOLDING -> "0.00" to "Keep holding"
        Phase.READY -> "0.00" to "Lift to start"
        // solveMs takes an Int, so the Long is narrowed; 62,504 ms gives 6,250 hundredths and 62
        // s, shown as "1:02.50".
        Phase.TIMING -> TimeFormat.solveMs(liveMs.toInt()) to "Tap to stop"
        Phase.STOPPED -> TimeFormat.solveMs(engine.stoppedTimeMs.toInt()) to "Tap for the next solve"
    }
    val color = when (phase) {
        Phase.HOLDING -> CblDanger
        Phase.READY -> CblSuccess
        Phase.INSPECTION -> CblWarning
        else -> CblWhite
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .background(CblCard, RoundedCornerShape(18.dp))
            .pointerInput(viewModel) {
                awaitEachGesture {
                    // Each gesture makes exactly one pressDown and one release, so the view model
                    // always gets matched pairs.
                    awaitFirstDown()
                    viewModel.pressDown()
                    waitForUpOrCancellation()
                    // Also runs when the gesture is cancelled, for example when the page's scroll
                    // takes the pointer, because waitForUpOrCancellation then returns null instead
                    // of throwing.
                    viewModel.release()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(face, color = color, fontSize = 60.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
            Text(hint, color = CblMuted, fontSize = 14.sp)
        }
    }
}

@Composable
private fun RankedCard(attempt: RankedAttempt?, viewModel: TimerViewModel) {
    Surface(shape = RoundedCornerShape(14.dp), color = CblCard, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // With no attempt, the card offers one start button per format, and return@Column ends
            // the card there.
            if (attempt == null) {
                Text("RANKED", color = CblMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    RankedAttemptFormat.entries.forEach { format ->
                        Button(
                            onClick = { viewModel.startRankedAttempt(format) },
                            colors = ButtonDefaults.buttonColors(containerColor = CblElectric, contentColor = CblWhite),
                        ) { Text("Ranked ${format.label}") }
                    }
                }
                return@Column
            }
            // Progress is solves done over format.target.
            Text(
                "RANKED ${attempt.format.label.uppercase()} · ${attempt.event.label} · ${attempt.solves.size}/${attempt.format.target}",
                color = CblMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
            // Each solve's finalTimeMs goes through solveMs, two spaces apart; a null prints
            // "DNF".
            Text(attempt.solves.joinToString("  ") { TimeFormat.solveMs(it.finalTimeMs) }, color = CblWhite, fontFamily = FontFamily.Monospace)
            if (attempt.isComplete) {
                Text("Result: ${TimeFormat.solveMs(attempt.resultMs)}", color = CblElectric, fontSize = 18.sp, fontWeight = FontWeight.Black)
            }
            when (val state = attempt.submitState) {
                RankedSubmitState.Done -> Text("Submitted to rankings.", color = CblSuccess)
                RankedSubmitState.Submitting -> Text("Submitting…", color = CblMuted)
                is RankedSubmitState.Error -> Text(state.message, color = CblDanger, textAlign = TextAlign.Start)
                RankedSubmitState.Idle -> Unit
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shown once the attempt is complete and until submission is Done; disabled only
                // while Submitting, so after an Error it stays available for a retry.
                if (attempt.isComplete && attempt.submitState != RankedSubmitState.Done) {
                    Button(
                        onClick = viewModel::submitRankedAttempt,
                        enabled = attempt.submitState != RankedSubmitState.Submitting,
                        colors = ButtonDefaults.buttonColors(containerColor = CblElectric, contentColor = CblWhite),
                    ) { Text("Submit") }
                }
                // Both labels call cancelRankedAttempt; after a successful submit it reads Close.
                TextButton(onClick = viewModel::cancelRankedAttempt) {
                    Text(if (attempt.submitState == RankedSubmitState.Done) "Close" else "Cancel", color = CblMuted)
                }
            }
        }
    }
}
