/*
 * Builds the settings page from titled cards. Inspection and the default event come from the view
 * model's state flows, the notification switches from its notificationPreferences, and the sync
 * card from lastSyncAt and syncBusy. Every control only forwards to a view model method, and the
 * screen holds no state of its own, so what it shows changes only when the view model's values
 * change. SettingsCard frames each group and SwitchRow lays out one label and switch; TimerScreen
 * reuses SwitchRow.
 */
package com.fendetia.cubebattlelive.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendetia.cubebattlelive.ui.sessions.EventChips
import com.fendetia.cubebattlelive.ui.theme.CblCard
import com.fendetia.cubebattlelive.ui.theme.CblElectric
import com.fendetia.cubebattlelive.ui.theme.CblMuted
import com.fendetia.cubebattlelive.ui.theme.CblWhite
import com.fendetia.cubebattlelive.ui.tournaments.formatInstant

/** Timer settings kept on the device, notification settings kept on the server, and sync. */
@Composable
fun SettingsScreen(viewModel: SettingsViewModel) {
    // collectAsState recomposes on each new value of these flows. notificationPreferences,
    // lastSyncAt and syncBusy are plain reads, so the screen follows them only if the view model
    // backs them with Compose state.
    val inspection by viewModel.inspectionEnabled.collectAsState()
    val event by viewModel.selectedEvent.collectAsState()
    val prefs = viewModel.notificationPreferences

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsCard("TIMER") {
            SwitchRow("Inspection (15 s)", inspection, viewModel::setInspection)
            Text("Default event", color = CblWhite, fontSize = 14.sp)
            EventChips(event, viewModel::setDefaultEvent)
        }
        SettingsCard("NOTIFICATIONS") {
            // Each switch hands updatePreference a copy with one flag changed, so the other flag
            // keeps its current value.
            SwitchRow("Tournament alerts", prefs.tournamentAlerts) { on ->
                viewModel.updatePreference { it.copy(tournamentAlerts = on) }
            }
            SwitchRow("Friend activity", prefs.friendActivity) { on ->
                viewModel.updatePreference { it.copy(friendActivity = on) }
            }
        }
        SettingsCard("SYNC") {
            Text("Last sync: ${viewModel.lastSyncAt?.let(::formatInstant) ?: "not yet"}", color = CblMuted, fontSize = 13.sp)
            // Disabled while syncBusy, so a second sync can't be started from here while one runs;
            // meanwhile a 16 dp spinner replaces the label.
            Button(
                onClick = viewModel::syncNow,
                enabled = !viewModel.syncBusy,
                colors = ButtonDefaults.buttonColors(containerColor = CblElectric, contentColor = CblWhite),
            ) {
                if (viewModel.syncBusy) {
                    CircularProgressIndicator(color = CblWhite, strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                } else {
                    Text("Sync now")
                }
            }
        }
    }
}

@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    // The card shared by the three groups: a small bold muted title, then the group's rows with 10
    // dp between them.
    Surface(shape = RoundedCornerShape(14.dp), color = CblCard, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = CblMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
            content()
        }
    }
}

/** A label and its switch; the Timer's inspection switch is one too. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label take all the width that is left, which pushes the switch to
        // the right edge.
        Text(label, color = CblWhite, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
