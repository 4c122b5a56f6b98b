/*
 * Runs one timed official seeding attempt in a full-screen dialog. CompetitionAttemptDialog
 * creates the attempt's state holders and passes them to CompetitionAttemptDialogBody, which reads
 * and writes them directly. A first tap on the clock moves the phase from READY to RUNNING, and a
 * second tap moves it to STOPPED. Only a submitAttempt callback with no failure moves it to
 * SUBMITTED. While RUNNING, a per-frame loop in the dialog refreshes displayMs from startNanos.
 * After the stop, the frozen stoppedMs and the chosen penalty are sent to the view model. Leaving
 * through viewModel.dismissAttempt is blocked while the clock runs.
 */
package com.fendetia.cubebattlelive.ui.tournaments

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.fendetia.cubebattlelive.network.MobileTournament
import com.fendetia.cubebattlelive.network.TournamentAttempt
import com.fendetia.cubebattlelive.ui.theme.CblBackground
import com.fendetia.cubebattlelive.ui.theme.CblCard
import com.fendetia.cubebattlelive.ui.theme.CblDanger
import com.fendetia.cubebattlelive.ui.theme.CblElectric
import com.fendetia.cubebattlelive.ui.theme.CblMuted
import com.fendetia.cubebattlelive.ui.theme.CblWhite
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Holds no state of its own: every value lives in holders owned by CompetitionAttemptDialog, so
 * writes here, such as a phase change, are seen by the dialog's frame loop and survive
 * recomposition of this body.
 */
@Composable
internal fun CompetitionAttemptDialogBody(
    viewModel: TournamentsViewModel,
    tournament: MobileTournament,
    attempt: TournamentAttempt,
    phase: MutableState<AttemptPhase>,
    startNanos: MutableLongState,
    displayMs: MutableLongState,
    stoppedMs: MutableLongState,
    penalty: MutableState<String>,
    submitting: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The cached lambda reads phase.value when it is clicked, not when it is remembered,
            // so the RUNNING guard stays current; it backs up the enabled flag below.
            val onDismiss: () -> Unit = remember(viewModel) {
                { if (phase.value != AttemptPhase.RUNNING) viewModel.dismissAttempt() }
            }
            TextButton(onClick = onDismiss, enabled = phase.value != AttemptPhase.RUNNING) { Text("Cancel", color = CblMuted, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.weight(1f))
            Text(
                "OFFICIAL SEEDING",
                color = CblWhite,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.weight(1f))
            // The two equal weighted spacers centre the title between the Cancel button and this
            // fixed 64dp gap, so the title sits near the row's middle when the button is about
            // that wide.
            Spacer(Modifier.width(64.dp))
        }

        Spacer(Modifier.height(16.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = CblCard,
        ) {
            attemptSummary(attempt = attempt)
        }

        // The clock face starts the timer when ready and stops it when running.
        val clockActive = phase.value == AttemptPhase.READY || phase.value == AttemptPhase.RUNNING
        // Times are taken from System.nanoTime, which keeps counting up even if the wall clock
        // changes. Setting RUNNING here also restarts the dialog's LaunchedEffect, which starts
        // the per-frame updates.
        val onStartStop: () -> Unit = remember {
            {
                when (phase.value) {
                    AttemptPhase.READY -> {
                        startNanos.longValue = System.nanoTime()
                        // Clears any old value so the first frame of a new run does not show a
                        // stale time.
                        displayMs.longValue = 0L
                        phase.value = AttemptPhase.RUNNING
                    }
                    AttemptPhase.RUNNING -> {
                        // Elapsed time is measured at the tap rather than copied from displayMs,
                        // so it is not tied to the last frame update. Integer division truncates,
                        // e.g. 12_345_678_901 ns gives 12_345 ms.
                        stoppedMs.longValue = (System.nanoTime() - startNanos.longValue) / 1_000_000
                        phase.value = AttemptPhase.STOPPED
                    }
                    else -> {}
                }
            }
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clickable(enabled = clockActive, onClick = onStartStop),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // In READY a fresh attempt shows 0.000 because stoppedMs starts at 0. STOPPED and
                // SUBMITTED show the frozen time, e.g. 12345 ms is shown as "12.345". Locale.US
                // forces a dot as the decimal separator.
                val shownMs = if (phase.value == AttemptPhase.RUNNING) displayMs.longValue else stoppedMs.longValue
                Text(
                    text = String.format(Locale.US, "%.3f", shownMs / 1000.0),
                    color = if (phase.value == AttemptPhase.RUNNING) CblWhite else CblElectric,
                    fontSize = 64.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = when (phase.value) {
                        AttemptPhase.READY -> "TAP TO START"
                        AttemptPhase.RUNNING -> "TAP TO STOP"
                        AttemptPhase.STOPPED -> "CONFIRM YOUR RESULT"
                        AttemptPhase.SUBMITTED -> "RESULT SUBMITTED"
                    },
                    color = CblMuted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // The penalty buttons and the submit button exist only in STOPPED, so once the phase
        // becomes SUBMITTED they are gone and the result cannot be sent a second time from this
        // screen.
        if (phase.value == AttemptPhase.STOPPED) {
            // Penalty selector shown once the timer has been stopped.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CblCard, RoundedCornerShape(12.dp))
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The first string of each pair is the value stored in penalty and passed to
                // submitAttempt unchanged; "none" is the dialog's starting choice.
                listOf("none" to "OK", "plus2" to "+2", "dnf" to "DNF").forEach { (value, label) ->
                    val active = penalty.value == value
                    val onSelect: () -> Unit = remember(value) { { penalty.value = value } }
                    Surface(
                        onClick = onSelect,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(9.dp),
                        color = if (active) CblElectric else CblCard,
                    ) {
                        Text(
                            label,
                            modifier = Modifier.padding(vertical = 10.dp),
                            color = if (active) Color.White else CblMuted,
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.Black,
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Sets submitting to disable the button until the callback runs, and clears any
            // earlier error first. A "dnf" sends no time (null); any other penalty sends stoppedMs
            // as an Int. On success the callback moves the phase to SUBMITTED. On failure it
            // stores the message and leaves the phase at STOPPED, so the user can try again.
            val onSubmit: () -> Unit = remember(viewModel, tournament) {
                {
                    submitting.value = true
                    error.value = null
                    viewModel.submitAttempt(
                        tournament,
                        if (penalty.value != "dnf") stoppedMs.longValue.toInt() else null,
                        penalty.value,
                    ) { failure ->
                        submitting.value = false
                        if (failure == null) {
                            phase.value = AttemptPhase.SUBMITTED
                        } else {
                            error.value = failure
                        }
                    }
                }
            }
            Button(
                onClick = onSubmit,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !submitting.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CblElectric, contentColor = CblWhite),
            ) { submitButtonContent(submitting = submitting) }
        }

        // The error text appears whenever one is stored. Only onSubmit clears it, when a new
        // submission starts.
        error.value?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = CblDanger, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(12.dp))
        // The window end is converted to the device's default time zone before formatting, so the
        // time shown matches the user's local clock.
        Text(
            "Attempt window ends ${expiryFormat.format(attempt.expiresAt.atZone(ZoneId.systemDefault()).toLocalTime())}. Closing the app does not reset it.",
            color = CblMuted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** READY until the clock is tapped, RUNNING until tapped again, then STOPPED until submitted. */
internal enum class AttemptPhase { READY, RUNNING, STOPPED, SUBMITTED }

/** Clock time of the attempt window's end, e.g. "7:45 PM". */
internal val expiryFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a")

/**
 * Owns the attempt's state (fresh for each attempt) and advances displayMs once a frame while the
 * clock runs; it can't be dismissed while RUNNING.
 */
@Composable
internal fun CompetitionAttemptDialog(tournament: MobileTournament, attempt: TournamentAttempt, viewModel: TournamentsViewModel) {
    // Every holder is keyed on attempt, so a different attempt starts again from READY with zeroed
    // times, penalty "none" and no error.
    val phase = remember(attempt) { mutableStateOf(AttemptPhase.READY) }
    val startNanos = remember(attempt) { mutableLongStateOf(0L) }
    val displayMs = remember(attempt) { mutableLongStateOf(0L) }
    val stoppedMs = remember(attempt) { mutableLongStateOf(0L) }
    val penalty = remember(attempt) { mutableStateOf("none") }
    val submitting = remember(attempt) { mutableStateOf(false) }
    val error = remember(attempt) { mutableStateOf<String?>(null) }
    // Keyed on the phase, the effect is cancelled and relaunched on every phase change. The loop
    // runs only while RUNNING and updates displayMs once per animation frame. Leaving RUNNING ends
    // the loop, whether by exiting the while check or by cancellation.
    LaunchedEffect(phase.value) {
        while (phase.value == AttemptPhase.RUNNING) {
            withInfiniteAnimationFrameMillis { displayMs.longValue = (System.nanoTime() - startNanos.longValue) / 1_000_000 }
        }
    }
    // Back presses and outside taps use the same guard as the Cancel button, so the dialog stays
    // open while the clock runs.
    Dialog(
        onDismissRequest = { if (phase.value != AttemptPhase.RUNNING) viewModel.dismissAttempt() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = CblBackground) {
            CompetitionAttemptDialogBody(viewModel, tournament, attempt, phase, startNanos, displayMs, stoppedMs, penalty, submitting, error)
        }
    }
}

/** The scramble to solve. */
@Composable
internal fun attemptSummary(attempt: TournamentAttempt) {
    Column(Modifier.padding(14.dp)) {
        Text("SCRAMBLE", color = CblMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
        Spacer(Modifier.height(6.dp))
        // The scramble string is shown as it stands, wrapping over as many lines as it needs.
        Text(attempt.scramble, color = CblWhite, fontSize = 16.sp, lineHeight = 24.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * The button shows a spinner in place of its label while a submission is in flight. The function
 * reads the holder's value, so it redraws when onSubmit or the callback changes submitting.
 */
@Composable
internal fun submitButtonContent(submitting: MutableState<Boolean>) {
    if (submitting.value) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = CblWhite, strokeWidth = 2.dp)
    } else {
        Text("Submit result", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
