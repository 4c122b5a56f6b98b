/*
 * Draws the tournaments list screen entirely from state it reads off TournamentsViewModel: the
 * filter, loading flag, action error, visible tournaments, selected tournament, attempt and busy
 * id. Every user action goes back as a view-model call or assignment, so these composables keep no
 * state of their own. A pending tournament id from outside is opened once the loaded list contains
 * it, and only then reported consumed. Each card's register and withdraw buttons are disabled
 * whenever any busy id is set, so only one action runs at a time. The detail and attempt dialogs
 * are composed after the main column.
 */
package com.fendetia.cubebattlelive.ui.tournaments

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendetia.cubebattlelive.network.MobileTournament
import com.fendetia.cubebattlelive.network.TournamentEntry
import com.fendetia.cubebattlelive.ui.theme.CblAccent
import com.fendetia.cubebattlelive.ui.theme.CblCard
import com.fendetia.cubebattlelive.ui.theme.CblDanger
import com.fendetia.cubebattlelive.ui.theme.CblElectric
import com.fendetia.cubebattlelive.ui.theme.CblMuted
import com.fendetia.cubebattlelive.ui.theme.CblSuccess
import com.fendetia.cubebattlelive.ui.theme.CblWhite
import com.fendetia.cubebattlelive.util.TimeFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Month abbreviation, day and 12-hour time, such as "Mar 3, 2:05 PM" for 14:05. No locale is
 * passed, so month and AM/PM names follow the device's default locale.
 */
private val cardDateFormat = DateTimeFormatter.ofPattern("MMM d, h:mm a")

/**
 * A null instant reads "TBA". Otherwise the instant is shifted into the device's current time
 * zone, so the same instant can show different text on devices set to different zones.
 */
internal fun formatInstant(instant: Instant?): String {
    if (instant == null) return "TBA"
    return cardDateFormat.format(instant.atZone(ZoneId.systemDefault()).toLocalDateTime())
}

@Composable
fun TournamentsScreen(
    viewModel: TournamentsViewModel,
    pendingOpenId: String?,
    onConsumedPendingOpen: () -> Unit,
    isSignedIn: Boolean = true,
    onRequireSignIn: () -> Unit = {},
) {
    // The list is read here so it can key the effect below. The effect restarts whenever the list
    // changes, which lets a pending open wait for the load.
    val tournaments = viewModel.tournaments

    // Open the pending tournament once it is in the loaded list, then mark it consumed.
    LaunchedEffect(pendingOpenId, tournaments) {
        // If the id is not in the list yet, nothing happens and the callback is not called. The
        // effect runs again when the list changes, so the id stays pending until it can be
        // matched.
        pendingOpenId?.let { id ->
            if (viewModel.tournaments.any { it.id == id }) {
                viewModel.openById(id)
                // This runs only after openById, so the caller is told the id is consumed only
                // once it has actually been opened.
                onConsumedPendingOpen()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Summary + loading state
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Register, race, and follow every round.",
                modifier = Modifier.weight(1f),
                color = CblMuted,
                fontSize = 14.sp,
            )
            // The spinner sits beside the summary line, so existing cards stay visible during a
            // reload.
            if (viewModel.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.height(18.dp),
                    color = CblElectric,
                    strokeWidth = 2.dp,
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        FilterRow(viewModel)
        Spacer(Modifier.height(12.dp))

        // The banner and its trailing spacer are both inside the let, so no gap is left when there
        // is no error.
        viewModel.actionError?.let { error ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = CblDanger.copy(alpha = 0.08f),
            ) {
                Text(
                    error,
                    modifier = Modifier.padding(12.dp),
                    color = CblDanger,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(10.dp))
        }

        val visible = viewModel.visibleTournaments
        // The empty message is held back while loading. During a first load with nothing visible,
        // an empty list is shown instead, so "No tournaments here" does not flash before data
        // arrives.
        if (visible.isEmpty() && !viewModel.isLoading) {
            EmptyState(viewModel)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Keying by id keeps each card's identity stable when the filter or order changes.
                // LazyColumn rejects duplicate keys, so ids must be unique within the visible
                // list.
                items(visible, key = { it.id }) { tournament ->
                    TournamentCard(tournament, viewModel, isSignedIn, onRequireSignIn)
                }
            }
        }
    }

    // The detail dialog is shown whenever a tournament is selected, independent of the list.
    viewModel.selected?.let { tournament ->
        TournamentDetailDialog(tournament, viewModel)
    }

    // The attempt dialog needs both an attempt and a selected tournament. An attempt with nothing
    // selected shows nothing.
    viewModel.attempt?.let { attempt ->
        viewModel.selected?.let { tournament ->
            CompetitionAttemptDialog(tournament, attempt, viewModel)
        }
    }
}

// ── Filters ──────────────────────────────────────────────────────────────────

@Composable
private fun FilterRow(viewModel: TournamentsViewModel) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CblCard, RoundedCornerShape(12.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // There is one equal-width segment per filter entry, in declaration order. A tap writes
        // the filter straight into the view model, which then supplies a different
        // visibleTournaments.
        for (filter in TournamentFilter.entries) {
            val active = viewModel.filter == filter
            Surface(
                onClick = { viewModel.filter = filter },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(9.dp),
                color = if (active) CblElectric else CblCard,
            ) {
                Text(
                    filter.label,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 10.dp),
                    color = if (active) CblWhite else CblMuted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}

// ── Card ─────────────────────────────────────────────────────────────────────

@Composable
private fun TournamentCard(
    tournament: MobileTournament,
    viewModel: TournamentsViewModel,
    isSignedIn: Boolean,
    onRequireSignIn: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = CblCard,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        tournament.title,
                        color = CblWhite,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Spacer(Modifier.height(5.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StatusPill(tournament)
                        // Horizontal padding on an empty Spacer gives 4dp on each side, an 8dp gap
                        // between pill and event name.
                        Spacer(Modifier.padding(horizontal = 4.dp))
                        Text(
                            tournament.event.uppercase(),
                            color = CblMuted,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        tournament.entrantCount.toString(),
                        color = CblElectric,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace,
                    )
                    Text(
                        "REGISTERED",
                        color = CblMuted,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.7.sp,
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.Top) {
                TimelineItem("REGISTRATION", formatInstant(tournament.registrationClosesAt), Modifier.weight(1f))
                // Shows when seeding opens, falling back to when it closes if the opening time is
                // null. It reads "TBA" only when both are null.
                TimelineItem("SEEDING", formatInstant(tournament.seedingOpensAt ?: tournament.seedingClosesAt), Modifier.weight(1f))
                // With weights 1, 1 and 0.5, the three columns take 40%, 40% and 20% of the row.
                TimelineItem("TOP", tournament.bracketSize.toString(), Modifier.weight(0.5f))
            }

            // The green entry box appears only for tournaments the user has an entry in.
            tournament.myEntry?.let { entry ->
                Spacer(Modifier.height(12.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = CblSuccess.copy(alpha = 0.08f),
                ) { EntryStatus(entry) }
            }

            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Surface(
                    onClick = { viewModel.open(tournament) },
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                    shape = RoundedCornerShape(11.dp),
                    color = CblElectric.copy(alpha = 0.08f),
                ) {
                    ViewDetailsLabel()
                }

                // The second button exists only while registration is open and the tournament is
                // not complete. Otherwise "View details" is the only weighted child and spans the
                // full row.
                if (tournament.registrationOpen && !tournament.isComplete) {
                    if (tournament.isRegistered) {
                        // This is enabled only while no action is busy on any card, so a running
                        // register or withdraw elsewhere also disables this button.
                        Surface(
                            onClick = { viewModel.withdraw(tournament) },
                            enabled = viewModel.busyId == null,
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp),
                            shape = RoundedCornerShape(11.dp),
                            color = CblDanger.copy(alpha = 0.08f),
                        ) {
                            WithdrawLabel()
                        }
                    } else {
                        // Signed-out users are sent to onRequireSignIn rather than registering.
                        // The button is still disabled while any action is busy.
                        Surface(
                            onClick = {
                                if (isSignedIn) viewModel.register(tournament) else onRequireSignIn()
                            },
                            enabled = viewModel.busyId == null,
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp),
                            shape = RoundedCornerShape(11.dp),
                            color = CblElectric,
                        ) {
                            RegisterLabel(viewModel, tournament, isSignedIn)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun StatusPill(tournament: MobileTournament) {
    // Branch order matters: a "bracket" status wins even if registrationOpen is also true. Open
    // registration shows success color, and anything else is muted.
    val color = when {
        tournament.status == "bracket" -> CblAccent
        tournament.registrationOpen -> CblSuccess
        else -> CblMuted
    }
    // The pill background is the same status color at 12% alpha, under full-color text.
    Surface(shape = RoundedCornerShape(6.dp), color = color.copy(alpha = 0.12f)) {
        Text(
            tournament.statusLabel.uppercase(),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = color,
            fontSize = 9.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.6.sp,
        )
    }
}

@Composable
private fun TimelineItem(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(label, color = CblMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
        Spacer(Modifier.height(3.dp))
        Text(
            value,
            color = CblWhite,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            maxLines = 2,
        )
    }
}

// ── Empty state ──────────────────────────────────────────────────────────────

@Composable
private fun EmptyState(viewModel: TournamentsViewModel) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = CblCard,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 42.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Under the MINE filter, the empty messages talk about registrations rather than
            // tournaments in general.
            Text(
                if (viewModel.filter == TournamentFilter.MINE) "No registrations yet" else "No tournaments here",
                color = CblWhite,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                if (viewModel.filter == TournamentFilter.MINE)
                    "Register for an upcoming event and it will appear here."
                else
                    "Check back soon for the next battle.",
                color = CblMuted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(14.dp))
            // Refresh is the only action offered when the list is empty.
            Button(
                onClick = viewModel::refresh,
                colors = ButtonDefaults.buttonColors(
                    containerColor = CblElectric,
                    contentColor = CblWhite,
                ),
            ) {
                EmptyStateButtonLabel()
            }
        }
    }
}

// ── Card labels ──────────────────────────────────────────────────────────────

@Composable
private fun CardLabel(text: String, color: Color) {
    // Filling the parent lets the label center inside the fixed 44dp button surface.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ViewDetailsLabel() = CardLabel("View details", CblElectric)

@Composable
private fun WithdrawLabel() = CardLabel("Withdraw", CblDanger)

/** A spinner while this tournament's action runs; signed-out users are asked to sign in. */
@Composable
private fun RegisterLabel(viewModel: TournamentsViewModel, tournament: MobileTournament, isSignedIn: Boolean) {
    // Only the card whose id matches busyId shows the spinner. Other cards keep their label but
    // have their buttons disabled.
    if (viewModel.busyId == tournament.id) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = CblWhite, strokeWidth = 2.dp)
        }
    } else {
        CardLabel(if (isSignedIn) "Register" else "Sign in to register", CblWhite)
    }
}

@Composable
private fun EmptyStateButtonLabel() {
    Text("Refresh", fontWeight = FontWeight.SemiBold)
}

/** Registration state, check-in and seeding result of the user's entry, on the card. */
@Composable
internal fun EntryStatus(entry: TournamentEntry) {
    Column(Modifier.padding(12.dp)) {
        // A non-null checkedInAt adds the checked-in suffix to the same line.
        Text(
            if (entry.checkedInAt != null) "REGISTERED · CHECKED IN" else "REGISTERED",
            color = CblSuccess,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
        )
        // The seeding time line is shown only once the entry has an effectiveMs value.
        entry.effectiveMs?.let {
            Text("Seeding time ${TimeFormat.solveMs(it)}", color = CblWhite, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
