package com.fendetia.cubebattlelive.ui.tournaments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fendetia.cubebattlelive.network.MobileTournament
import com.fendetia.cubebattlelive.ui.theme.cblDanger
import com.fendetia.cubebattlelive.ui.theme.cblWhite

/**
 * Scrollable body of the tournament detail dialog.
 */
@Composable
internal fun TournamentDetailContent(tournament: MobileTournament, viewModel: TournamentsViewModel) {
    val champ = tournament.champion

    // The Column scrolls itself, so children must not use fillMaxSize or weight in the vertical
    // direction; unbounded height would make them fail to measure.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        .padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets a long title take the leftover width and wrap, keeping the Close
            // button visible at the right edge.
            Text(tournament.title, color = cblWhite, fontSize = 20.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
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

        // The champion card appears only when the tournament has a champion, so a null champion
        // shows no empty card.
        champ?.let {
            Spacer(Modifier.height(12.dp))
            DetailCard("CHAMPION") { ChampionInfo(it) }
        }

        // Show action error
        viewModel.actionError?.let { err ->
            Spacer(Modifier.height(12.dp))
            Text(err, color = cblDanger, fontSize = 13.sp)
        }

        // Trailing space keeps the last item clear of the dialog's bottom edge when scrolled to
        // the end.
        Spacer(Modifier.height(24.dp))
    }
}
