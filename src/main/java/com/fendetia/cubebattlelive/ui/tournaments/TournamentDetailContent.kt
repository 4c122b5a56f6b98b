/*
 * Renders a full-screen tournament detail view. The dialog wraps a scrolling column that stacks
 * titled cards for the tournament's facts, the user's own entry, the seeding standings and the
 * champion, followed by any action error. All user actions (close, check in, start attempt) call
 * TournamentsViewModel. The view reads busyId, attemptStarting and actionError from it to decide
 * button states and the error text.
 */
package com.fendetia.cubebattlelive.ui.tournaments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.fendetia.cubebattlelive.network.MobileTournament
import com.fendetia.cubebattlelive.network.TournamentEntry
import com.fendetia.cubebattlelive.ui.theme.CblBackground
import com.fendetia.cubebattlelive.ui.theme.CblCard
import com.fendetia.cubebattlelive.ui.theme.CblDanger
import com.fendetia.cubebattlelive.ui.theme.CblElectric
import com.fendetia.cubebattlelive.ui.theme.CblMuted
import com.fendetia.cubebattlelive.ui.theme.CblWarning
import com.fendetia.cubebattlelive.ui.theme.CblWhite
import com.fendetia.cubebattlelive.util.TimeFormat

/**
 * Scrollable body of the tournament detail dialog.
 */
@Composable
internal fun TournamentDetailContent(tournament: MobileTournament, viewModel: TournamentsViewModel) {
    // verticalScroll comes before padding, so the 16dp inset scrolls along with the content
    // instead of staying fixed around the viewport.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        .padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title's weight(1f) takes all width the Close button does not need, so the button
            // stays at the right edge and a long title wraps instead of pushing it away.
            Text(tournament.title, color = CblWhite, fontSize = 20.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            TextButton(onClick = viewModel::closeDetail) {
                Text("Close")
            }
        }
        Spacer(Modifier.height(10.dp))

        DetailCard("TOURNAMENT") { TournamentInfo(tournament) }

        // Entry card only when the user is registered
        tournament.myEntry?.let { entry ->
            Spacer(Modifier.height(12.dp))
            DetailCard("MY ENTRY") { MyEntryInfo(entry, tournament, viewModel) }
        }

        Spacer(Modifier.height(12.dp))
        DetailCard("SEEDING STANDINGS") { SeedingStandings(tournament) }

        // The champion card appears only once the tournament has a non-null champion name.
        tournament.champion?.let {
            Spacer(Modifier.height(12.dp))
            DetailCard("CHAMPION") { ChampionInfo(it) }
        }

        // Show action error
        viewModel.actionError?.let { err ->
            Spacer(Modifier.height(12.dp))
            Text(err, color = CblDanger, fontSize = 13.sp)
        }

        Spacer(Modifier.height(24.dp))
    }
}

/** Full-screen dialog around [TournamentDetailContent]; dismissing closes the detail. */
@Composable
internal fun TournamentDetailDialog(tournament: MobileTournament, viewModel: TournamentsViewModel) {
    // Turning off the platform default width lets the Surface's fillMaxSize cover the whole
    // window. Any dismiss request, such as back, closes the detail through the view model.
    Dialog(onDismissRequest = viewModel::closeDetail, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = CblBackground) {
            TournamentDetailContent(tournament, viewModel)
        }
    }
}

/**
 * Rounded card with a small muted caption. The content lambda runs inside the Column, so each
 * child it emits gets the 6dp vertical spacing.
 */
@Composable
internal fun DetailCard(title: String, content: @Composable () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = CblCard) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = CblMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
            content()
        }
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    Row {
        // The label's weight pushes the value text flush to the right edge of the row.
        Text(label, color = CblMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = CblWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun TournamentInfo(tournament: MobileTournament) {
    InfoLine("Status", tournament.statusLabel)
    InfoLine("Event", tournament.event)
    // For example, 12 entrants with a bracket size of 8 reads "12 · top 8".
    InfoLine("Registered", "${tournament.entrantCount} · top ${tournament.bracketSize}")
    InfoLine("Registration closes", formatInstant(tournament.registrationClosesAt))
    InfoLine("Seeding opens", formatInstant(tournament.seedingOpensAt))
    InfoLine("Seeding closes", formatInstant(tournament.seedingClosesAt))
}

/** The entry's state, then check-in and the seeding attempt while they are open to it. */
@Composable
internal fun MyEntryInfo(entry: TournamentEntry, tournament: MobileTournament, viewModel: TournamentsViewModel) {
    EntryStatus(entry)
    // Both buttons are disabled while any action is in flight (busyId set) or an attempt is
    // starting, so a second tap cannot launch another request meanwhile.
    val busy = viewModel.busyId != null || viewModel.attemptStarting
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Check-in is offered only while the entry has no checkedInAt time and the tournament is
        // not complete.
        if (entry.checkedInAt == null && !tournament.isComplete) {
            Button(onClick = { viewModel.checkIn(tournament) }, enabled = !busy, colors = detailButtonColors()) { Text("Check in") }
        }
        // The attempt button shows while seeding is open and the entry state is not "submitted".
        // During attemptStarting its label reads "Starting…" and it stays disabled through busy.
        if (tournament.seedingOpen && entry.state != "submitted") {
            Button(onClick = { viewModel.startAttempt(tournament) }, enabled = !busy, colors = detailButtonColors()) {
                Text(if (viewModel.attemptStarting) "Starting…" else "Start seeding attempt")
            }
        }
    }
}

@Composable
private fun detailButtonColors() = ButtonDefaults.buttonColors(containerColor = CblElectric, contentColor = CblWhite)

@Composable
internal fun SeedingStandings(tournament: MobileTournament) {
    // An empty list shows the placeholder, and the loop below then draws nothing.
    if (tournament.standings.isEmpty()) {
        Text("No seeding results yet.", color = CblMuted, fontSize = 13.sp)
    }
    // Ranks come from list position, so the order is whatever standings holds. Index 0 shows as
    // "1. name", with effectiveMs formatted by TimeFormat.solveMs.
    tournament.standings.forEachIndexed { index, standing ->
        InfoLine("${index + 1}. ${standing.username}", TimeFormat.solveMs(standing.effectiveMs))
    }
}

@Composable
internal fun ChampionInfo(champion: String) {
    // Shows the champion's name as given, in the warning color.
    Text(champion, color = CblWarning, fontSize = 18.sp, fontWeight = FontWeight.Black)
}
