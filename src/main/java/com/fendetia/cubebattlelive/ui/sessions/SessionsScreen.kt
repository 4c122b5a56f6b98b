/*
 * Shows the solve history for the selected event. The view model's selected event and its solves
 * are collected as Compose state, so event chips, a summary card and a numbered solve list all
 * redraw whenever either flow emits. Tapping a row stores that solve in local state, and a
 * non-null value opens a detail dialog. The dialog's penalty and delete actions first call the
 * view model with the solve's id and then clear the selection, which closes the dialog. EventChips
 * and SummaryCard are internal so other screens can reuse them.
 */
package com.fendetia.cubebattlelive.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendetia.cubebattlelive.model.CubeEvent
import com.fendetia.cubebattlelive.model.SolvePenalty
import com.fendetia.cubebattlelive.model.SolveRecord
import com.fendetia.cubebattlelive.model.SolveStats
import com.fendetia.cubebattlelive.ui.theme.CblCard
import com.fendetia.cubebattlelive.ui.theme.CblDanger
import com.fendetia.cubebattlelive.ui.theme.CblElectric
import com.fendetia.cubebattlelive.ui.theme.CblMuted
import com.fendetia.cubebattlelive.ui.theme.CblWarning
import com.fendetia.cubebattlelive.ui.theme.CblWhite
import com.fendetia.cubebattlelive.util.TimeFormat
import java.time.format.DateTimeFormatter

/**
 * Formats each row's timestamp as abbreviated month, day and a 12-hour time with an AM/PM marker,
 * using the default locale; it is built once and shared by every row.
 */
private val rowDateFormat = DateTimeFormatter.ofPattern("MMM d, h:mm a")

@Composable
fun SessionsScreen(viewModel: SessionsViewModel) {
    // Choosing a chip calls selectEvent, and this value and the solves below then update through
    // these collected flows, not through local state.
    val selectedEvent by viewModel.selectedEvent.collectAsState()
    val solves by viewModel.eventSolves.collectAsState()
    // A non-null value shows SolveDetailDialog; it is held with remember, so it lives only as long
    // as this composition.
    var selectedSolve by remember { mutableStateOf<SolveRecord?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp)
    ) {
        // Event chips
        EventChips(selectedEvent, viewModel::selectEvent)

        Spacer(Modifier.height(12.dp))

        // Summary row
        SummaryCard(solves)

        Spacer(Modifier.height(12.dp))

        // Solve list
        if (solves.isEmpty()) {
            // fillMaxSize takes the height left below the summary card, so the message is centred
            // in the empty area.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "No solves yet for ${selectedEvent.label}.\nHit the timer and get racing!",
                    color = CblMuted,
                    fontSize = 15.sp,
                    lineHeight = 22.sp
                )
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by solve id keeps each row's identity stable when solves are added or
                // removed. The number counts down from the top: with 3 solves, index 0 shows #3
                // and index 2 shows #1.
                itemsIndexed(solves, key = { _, solve -> solve.id }) { index, solve ->
                    SolveRow(number = solves.size - index, solve = solve, onClick = { selectedSolve = solve })
                }
            }
        }
    }

    // Detail dialog for the tapped solve
    selectedSolve?.let { solve ->
        SolveDetailDialog(
            solve = solve,
            onDismiss = { selectedSolve = null },
            onPenalty = { p -> viewModel.updatePenalty(solve.id, p); selectedSolve = null },
            onDelete = { viewModel.deleteSolve(solve.id); selectedSolve = null }
        )
    }
}

/** One chip per event; the active one is filled. Shared by the Timer and Settings screens. */
@Composable
internal fun EventChips(selectedEvent: CubeEvent, onSelect: (CubeEvent) -> Unit) {
    // The chips can be wider than the screen, so the row scrolls sideways instead of clipping
    // them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // One chip is drawn per enum entry in declaration order, and only the entry equal to
        // selectedEvent is filled.
        CubeEvent.entries.forEach { event ->
            val active = event == selectedEvent
            Surface(
                onClick = { onSelect(event) },
                shape = androidx.compose.foundation.shape.RoundedCornerShape(20.dp),
                color = if (active) CblElectric else CblCard
            ) {
                Text(
                    text = event.label,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = if (active) CblWhite else CblMuted,
                    fontSize = 14.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
                )
            }
        }
    }
}

@Composable
internal fun SummaryCard(solves: List<SolveRecord>) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp),
        color = CblCard
    ) {
        Row(
            modifier = Modifier.padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // Each statistic falls back to a dash when SolveStats returns null, which is also how
            // the card shows an empty list.
            SummaryCell("PB", SolveStats.personalBestMs(solves)?.let { TimeFormat.solveMs(it) } ?: "—", Modifier.weight(1f))
            // Ao5 and Ao12 pass only a window size, and how a shorter list is handled is left to
            // SolveStats.averageMs.
            SummaryCell("Ao5", SolveStats.averageMs(solves, 5)?.let { TimeFormat.solveMs(it) } ?: "—", Modifier.weight(1f))
            SummaryCell("Ao12", SolveStats.averageMs(solves, 12)?.let { TimeFormat.solveMs(it) } ?: "—", Modifier.weight(1f))
            // The count includes every record in the list, whatever its penalty.
            SummaryCell("Solves", solves.size.toString(), Modifier.weight(1f))
        }
    }
}

@Composable
private fun SummaryCell(label: String, value: String, modifier: Modifier = Modifier) {
    // The caller's weight(1f) modifier gives each of the four cells an equal share of the row
    // width.
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = label, color = CblMuted, fontSize = 12.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
        Text(text = value, color = CblWhite, fontSize = 16.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
    }
}

@Composable
private fun SolveRow(
    number: Int,
    solve: SolveRecord,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
        color = CblCard
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "#$number",
                color = CblMuted,
                fontSize = 13.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
            )
            // The zero-height spacer's horizontal padding adds 6 dp on each side, giving 12 dp of
            // width that sits before the column's own 12 dp start padding.
            Spacer(Modifier.height(0.dp).padding(horizontal = 6.dp))
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null finalTimeMs is still passed to TimeFormat.solveMs, and the text turns
                    // red in that case.
                    Text(
                        text = TimeFormat.solveMs(solve.finalTimeMs),
                        color = if (solve.finalTimeMs == null) CblDanger else CblWhite,
                        fontSize = 19.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                    )
                    // The when covers all three penalties, so a new enum value will not compile
                    // until it is handled here; NONE draws no tag.
                    when (solve.penalty) {
                        SolvePenalty.PLUS_TWO -> PenaltyTag("+2", CblWarning)
                        SolvePenalty.DNF -> PenaltyTag("DNF", CblDanger)
                        SolvePenalty.NONE -> Unit
                    }
                }
                // createdAt is moved to the device's default time zone before formatting, so the
                // shown time follows the phone's zone setting.
                Text(
                    text = rowDateFormat.format(solve.createdAt.atZone(java.time.ZoneId.systemDefault()).toLocalDateTime()),
                    color = CblMuted,
                    fontSize = 12.sp
                )
            }
        }
    }
}

@Composable
private fun PenaltyTag(label: String, color: Color) {
    Text(
        text = label,
        modifier = Modifier.padding(start = 8.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
    )
}

@Composable
private fun SolveDetailDialog(
    solve: SolveRecord,
    onDismiss: () -> Unit,
    onPenalty: (SolvePenalty) -> Unit,
    onDelete: () -> Unit
) {
    // Close and tapping outside both just dismiss. Delete sits in the dismiss slot and calls
    // onDelete, which in SessionsScreen removes the solve and then clears the selection.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close", color = CblElectric) } },
        dismissButton = { TextButton(onClick = onDelete) { Text("Delete", color = CblDanger) } },
        title = { Text(text = TimeFormat.solveMs(solve.finalTimeMs), color = CblWhite, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) },
        text = {
            Column {
                Text(text = "Scramble", color = CblMuted, fontSize = 12.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // The scramble text wraps freely, and the 22 sp line height keeps long move
                // sequences readable.
                Text(text = solve.scramble, color = CblWhite, fontSize = 14.sp, lineHeight = 22.sp)
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // OK sends NONE, which clears any existing +2 or DNF. Each of the three
                    // buttons goes through onPenalty, which updates the solve and closes the
                    // dialog.
                    TextButton(onClick = { onPenalty(SolvePenalty.NONE) }) { Text("OK", color = CblElectric) }
                    TextButton(onClick = { onPenalty(SolvePenalty.PLUS_TWO) }) { Text("+2", color = CblWarning) }
                    TextButton(onClick = { onPenalty(SolvePenalty.DNF) }) { Text("DNF", color = CblDanger) }
                }
            }
        },
        containerColor = CblCard
    )
}
