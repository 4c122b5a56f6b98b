package com.fendetia.cubebattlelive.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendetia.cubebattlelive.network.RemoteNotification
import com.fendetia.cubebattlelive.ui.theme.CblCard
import com.fendetia.cubebattlelive.ui.theme.CblElectric
import com.fendetia.cubebattlelive.ui.theme.CblMuted
import com.fendetia.cubebattlelive.ui.theme.CblWarning
import com.fendetia.cubebattlelive.ui.theme.CblWhite
import java.time.Duration
import java.time.Instant

@Composable
fun NotificationsScreen(
    viewModel: NotificationsViewModel,
    onOpenTournament: (String) -> Unit,
    onOpenFriends: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the text take the remaining width, keeping the button at the end of
            // the row.
            Text(
                "Competition alerts and friend activity.",
                color = CblMuted,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            // The button appears only while something is unread, so it never offers a no-op.
            if (viewModel.unread > 0) {
                TextButton(onClick = viewModel::markAllRead) { Text("Mark all read") }
            }
        }
        Spacer(Modifier.height(10.dp))
        if (viewModel.notifications.isEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = CblCard,
            ) {
                Text(
                    "No notifications yet.",
                    color = CblMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(20.dp),
                )
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying by id keeps each row's state when the list changes; duplicate ids make
                // LazyColumn throw, so ids must be unique.
                items(viewModel.notifications, key = { it.id }) { item ->
                    NotificationRow(item, onClick = {
                        // Tournament alerts open the tournament, friend activity opens the friends list
                        if (item.type.startsWith("tournament")) {
                            // A tournament alert without a tournamentId makes the click a no-op
                            // rather than falling back to the friends list.
                            item.tournamentId?.let(onOpenTournament)
                        } else {
                            onOpenFriends()
                        }
                    })
                }
            }
        }
    }
}

@Composable
private fun NotificationRow(item: RemoteNotification, onClick: () -> Unit) {
    // This check must match the routing in NotificationsScreen so the icon and colour agree with
    // where the row leads.
    val isTournament = item.type.startsWith("tournament")
    val tint = if (isTournament) CblWarning else CblElectric
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = CblCard,
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
            Surface(shape = RoundedCornerShape(12.dp), color = tint.copy(alpha = 0.1f)) {
                Icon(
                    imageVector = if (isTournament) Icons.Filled.EmojiEvents else Icons.Filled.People,
                    contentDescription = item.type,
                    tint = tint,
                    modifier = Modifier.padding(10.dp).size(20.dp),
                )
            }
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text(item.title, color = CblWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(2.dp))
                Text(item.body, color = CblMuted, fontSize = 12.sp, lineHeight = 17.sp)
                Spacer(Modifier.height(4.dp))
                Text(
                    relativeTime(item.createdAt),
                    color = CblMuted.copy(alpha = 0.8f),
                    fontSize = 11.sp,
                )
            }
            // Only rows with no readAt show the unread dot; after markAllRead they render without
            // it.
            if (item.readAt == null) {
                Surface(
                    shape = CircleShape,
                    color = CblElectric,
                ) {
                    Spacer(Modifier.size(8.dp))
                }
            }
        }
    }
}

private fun relativeTime(instant: Instant): String {
    // A createdAt in the future, such as from clock skew, gives a negative duration, so it falls
    // under "just now" rather than showing a negative age.
    val duration = Duration.between(instant, Instant.now())
    val minutes = duration.toMinutes()
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        // toMinutes, toHours and toDays all truncate, so 90 minutes shows "1 hr ago" and 1440
        // minutes shows "1 d ago".
        minutes < 1440 -> "${duration.toHours()} hr ago"
        else -> "${duration.toDays()} d ago"
    }
}
