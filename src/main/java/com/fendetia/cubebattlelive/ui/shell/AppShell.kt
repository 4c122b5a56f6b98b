/*
 * Lays out the app: the chosen section fills the height above SectionBar. The selected section and
 * the tournament a notification asked for are both kept with rememberSaveable, so they survive
 * recreation. The when block picks a screen from the section and from whether a user is signed in,
 * and shows AuthScreen on Friends, Notifications and Profile when nobody is. Notifications steer
 * the shell only through callbacks that set section and pendingTournamentId, and TournamentsScreen
 * hands the pending id back through onConsumedPendingOpen.
 */
package com.fendetia.cubebattlelive.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.rememberViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fendetia.cubebattlelive.network.MobileUser
import com.fendetia.cubebattlelive.ui.CblViewModelFactory
import com.fendetia.cubebattlelive.ui.auth.AuthScreen
import com.fendetia.cubebattlelive.ui.friends.FriendsScreen
import com.fendetia.cubebattlelive.ui.leaderboards.LeaderboardsScreen
import com.fendetia.cubebattlelive.ui.notifications.NotificationsScreen
import com.fendetia.cubebattlelive.ui.profile.ProfileScreen
import com.fendetia.cubebattlelive.ui.sessions.SessionsScreen
import com.fendetia.cubebattlelive.ui.settings.SettingsScreen
import com.fendetia.cubebattlelive.ui.theme.CblBackground
import com.fendetia.cubebattlelive.ui.theme.CblElectric
import com.fendetia.cubebattlelive.ui.theme.CblMuted
import com.fendetia.cubebattlelive.ui.theme.CblPanel
import com.fendetia.cubebattlelive.ui.timer.TimerScreen
import com.fendetia.cubebattlelive.ui.tournaments.TournamentsScreen

/**
 * The signed-in or signed-out shell: the current section above a bar that reaches every
 * [CblSection] in one tap. View models are keyed by user. Those that load on creation belong to
 * the visit ([rememberViewModelStoreOwner] at their branch): each opening of the section loads the
 * server's current data, and leaving it clears them. The Timer's stays for the activity's life.
 */
@Composable
fun AppShell(factory: CblViewModelFactory, user: MobileUser?, onSignOut: () -> Unit) {
    // Starts on the Timer; rememberSaveable can save an enum, so the choice outlives configuration
    // changes and process recreation.
    var section by rememberSaveable { mutableStateOf(CblSection.TIMER) }
    // A tournament that a notification asked to open, until the Tournaments screen opens it.
    var pendingTournamentId by rememberSaveable { mutableStateOf<String?>(null) }
    // Empty when signed out, so keys read "friends:" for nobody and "friends:cuber" for that user,
    // and switching users asks for a different instance.
    val key = user?.username.orEmpty()

    Column(Modifier.fillMaxSize().background(CblBackground).systemBarsPadding()) {
        // weight(1f) gives the section all the height the bar leaves.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (section) {
                // Timer and Sessions use the default owner and no key, so each keeps one instance
                // whoever is signed in.
                CblSection.TIMER -> TimerScreen(viewModel(factory = factory))
                CblSection.SESSIONS -> SessionsScreen(viewModel(factory = factory))
                CblSection.FRIENDS ->
                    if (user == null) AuthScreen(viewModel(factory = factory))
                    else FriendsScreen(viewModel(rememberViewModelStoreOwner(), key = "friends:$key", factory = factory))
                CblSection.NOTIFICATIONS ->
                    if (user == null) AuthScreen(viewModel(factory = factory))
                    else NotificationsScreen(
                        viewModel(rememberViewModelStoreOwner(), key = "notifications:$key", factory = factory),
                        onOpenTournament = { id ->
                            pendingTournamentId = id
                            section = CblSection.TOURNAMENTS
                        },
                        onOpenFriends = { section = CblSection.FRIENDS },
                    )
                // Shown signed in or out; for a signed-out user, onRequireSignIn moves to Profile,
                // where AuthScreen appears.
                CblSection.TOURNAMENTS -> TournamentsScreen(
                    viewModel(rememberViewModelStoreOwner(), key = "tournaments:$key", factory = factory),
                    pendingOpenId = pendingTournamentId,
                    onConsumedPendingOpen = { pendingTournamentId = null },
                    isSignedIn = user != null,
                    onRequireSignIn = { section = CblSection.PROFILE },
                )
                // No key: the instance depends only on this visit's owner, not on who is signed
                // in.
                CblSection.LEADERBOARDS -> LeaderboardsScreen(viewModel(rememberViewModelStoreOwner(), factory = factory))
                CblSection.PROFILE ->
                    if (user == null) AuthScreen(viewModel(factory = factory))
                    else ProfileScreen(viewModel(rememberViewModelStoreOwner(), key = "profile:$key", factory = factory), user, onLogout = onSignOut)
                // Uses the activity-level owner with a user key, so it outlives visits, but each
                // user gets a separate instance.
                CblSection.SETTINGS -> SettingsScreen(viewModel(key = "settings:$key", factory = factory))
                // No screen exists for these yet: the shell shows only their name.
                CblSection.BATTLES, CblSection.TRAINING -> Text(
                    section.label,
                    modifier = Modifier.align(Alignment.Center),
                    color = CblMuted,
                    fontSize = 16.sp,
                )
            }
        }
        // Tapping the section already shown sets the same value, so the branch stays and its
        // visit-scoped view models are kept.
        SectionBar(selected = section, onSelect = { section = it })
    }
}

/** Two rows of five, so every section stays on screen and one tap away. */
@Composable
private fun SectionBar(selected: CblSection, onSelect: (CblSection) -> Unit) {
    Surface(color = CblPanel) {
        Column(Modifier.padding(vertical = 4.dp)) {
            // chunked(5) splits the sections into rows in declaration order; if the count isn't a
            // multiple of five, the last row is shorter and its weighted items widen to fill it.
            CblSection.entries.chunked(5).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    row.forEach { entry ->
                        val tint = if (entry == selected) CblElectric else CblMuted
                        Surface(onClick = { onSelect(entry) }, modifier = Modifier.weight(1f), color = CblPanel) {
                            Column(Modifier.padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                // The icon has no description; the Text label below it carries the
                                // section's name.
                                Icon(entry.icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
                                Text(entry.label, color = tint, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
    }
}
