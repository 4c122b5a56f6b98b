/*
 * Draws a Compose leaderboard screen from a LeaderboardsViewModel. It shows a horizontally
 * scrolling row of event chips, then one of three states: an error card, a lazy list with a stats
 * grid and ranking rows, or a centered spinner. On each recomposition it reads events,
 * selectedEvent, feed, isLoading and errorMessage from the view model. Chip taps go to selectEvent
 * and retry taps go to load. The helper composables below only draw the plain data they receive,
 * and rankColor picks the color of each rank number.
 */
package com.fendetia.cubebattlelive.ui.leaderboards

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendetia.cubebattlelive.network.LeaderboardStats
import com.fendetia.cubebattlelive.network.MobileLeaderboardRow
import com.fendetia.cubebattlelive.ui.components.CblAvatar
import com.fendetia.cubebattlelive.ui.theme.CblAccent
import com.fendetia.cubebattlelive.ui.theme.CblCard
import com.fendetia.cubebattlelive.ui.theme.CblDanger
import com.fendetia.cubebattlelive.ui.theme.CblElectric
import com.fendetia.cubebattlelive.ui.theme.CblMuted
import com.fendetia.cubebattlelive.ui.theme.CblSuccess
import com.fendetia.cubebattlelive.ui.theme.CblWarning
import com.fendetia.cubebattlelive.ui.theme.CblWhite
import com.fendetia.cubebattlelive.util.TimeFormat

@Composable
fun LeaderboardsScreen(viewModel: LeaderboardsViewModel) {
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp)
    ) {
        Text("Real competitors. Real solves.", color = CblMuted, fontSize = 14.sp)
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each event string becomes a tappable chip. A chip is highlighted when its string
            // equals selectedEvent, so two identical event strings would both appear selected.
            viewModel.events.forEach { event ->
                val selected = event == viewModel.selectedEvent
                Surface(
                    onClick = { viewModel.selectEvent(event) },
                    shape = RoundedCornerShape(10.dp),
                    color = if (selected) CblElectric.copy(alpha = 0.25f) else CblCard
                ) {
                    Text(
                        event,
                        Modifier.padding(horizontal = 13.dp, vertical = 9.dp),
                        color = if (selected) CblWhite else CblMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The feed is read once into a local, so the null check and every later use in the list
        // see the same value.
        val feed = viewModel.feed
        // Branch order matters: an error wins over any cached feed. A stale feed also yields to
        // the spinner while loading. For example, with isLoading true, feed.event "3x3" and
        // selectedEvent "4x4", the second branch fails and the spinner shows.
        when {
            // The property is read again with !! after its null check. Retry hands over a
            // reference to load, so the card never touches the view model itself.
            viewModel.errorMessage != null -> ErrorCard(viewModel.errorMessage!!, viewModel::load)
            // While loading, keep showing the current feed only if it belongs to the selected event.
            feed != null && (!viewModel.isLoading || feed.event == viewModel.selectedEvent) ->
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item { StatsGrid(feed.stats) }
                    // The stats grid is always the first item, even when there are no rows. Rows
                    // are keyed by userId, and LazyColumn rejects duplicate keys, so each userId
                    // must appear only once per feed.
                    if (feed.rows.isEmpty()) item { EmptyRankings() } else items(feed.rows, key = { it.userId }) { row -> RankingRow(row) }
                }
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = CblElectric) }
        }
    }
}

@Composable
fun StatsGrid(stats: LeaderboardStats) {
    // Lays the four totals out as a two-by-two grid. Giving each card weight(1f) splits every row
    // into equal halves.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatCard("REGISTERED", stats.registeredCubers, CblElectric, Modifier.weight(1f))
            StatCard("RANKED", stats.rankedCubers, CblWarning, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatCard("MATCHES", stats.officialMatches, CblSuccess, Modifier.weight(1f))
            StatCard("SUBMISSIONS", stats.rankedSubmissions, Color(0xFFA855F7), Modifier.weight(1f))
        }
    }
}

/**
 * The value is printed with toString, with no grouping or abbreviation. The caller's modifier
 * carries the weight that sizes the card.
 */
@Composable
private fun StatCard(label: String, value: Int, color: Color, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(14.dp), color = CblCard) {
        Column(Modifier.padding(14.dp)) {
            Text(label, color = CblMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = .8.sp)
            Text(value.toString(), color = color, fontSize = 28.sp, fontWeight = FontWeight.Black)
        }
    }
}

@Composable
fun RankingRow(row: MobileLeaderboardRow) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = CblCard) {
        Row(Modifier.padding(13.dp), verticalAlignment = Alignment.CenterVertically) {
            // The rank column has a fixed width so that avatars and names line up across rows
            // whatever the rank number is.
            Text(
                row.rank.toString(),
                modifier = Modifier.width(28.dp),
                color = rankColor(row.rank),
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace,
            )
            CblAvatar(name = row.username, source = row.avatarUrl, size = 42.dp, cornerRadius = 12.dp)
            // With weight(1f), the name column takes all the leftover width, which pushes the time
            // column to the end edge. maxLines = 1 keeps every row the same height.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(row.username, color = CblWhite, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text("${row.solveCount} ranked solves", color = CblMuted, fontSize = 11.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                // Both times arrive in milliseconds and are formatted by TimeFormat.solveMs. The
                // best average is the highlighted figure, and the best single appears beneath it
                // with a PB prefix.
                Text(TimeFormat.solveMs(row.bestAvgMs), color = CblElectric, fontSize = 15.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                Text("PB ${TimeFormat.solveMs(row.bestSingleMs)}", color = CblMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
    }
}

@Composable
fun EmptyRankings() {
    // Shown in place of ranking rows when the selected event's feed has an empty row list.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = CblCard) {
        Text(
            "No ranked solves for this event yet.",
            Modifier.padding(20.dp),
            color = CblMuted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Shows the message in the danger color above a Retry button that calls the supplied callback.
 */
@Composable
private fun ErrorCard(message: String, onRetry: () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = CblCard) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, color = CblDanger, fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = CblElectric, contentColor = CblWhite)
            ) { Text("Retry") }
        }
    }
}

/**
 * Only ranks 1, 2 and 3 get distinct colors. Every other value, including zero or a negative
 * number, falls through to the muted color. For example, rank 2 gets the fixed color 0xFFBFCCE6,
 * while rank 4 gets CblMuted.
 */
private fun rankColor(rank: Int): Color =
    when (rank) {
        1 -> CblWarning
        2 -> Color(0xFFBFCCE6)
        3 -> CblAccent
        else -> CblMuted
    }
