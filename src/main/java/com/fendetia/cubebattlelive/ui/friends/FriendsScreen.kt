package com.fendetia.cubebattlelive.ui.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendetia.cubebattlelive.network.RemoteFriendRequest
import com.fendetia.cubebattlelive.network.RemoteFriendUser
import com.fendetia.cubebattlelive.ui.components.CblAvatar
import com.fendetia.cubebattlelive.ui.theme.CblBackground
import com.fendetia.cubebattlelive.ui.theme.CblCard
import com.fendetia.cubebattlelive.ui.theme.CblDanger
import com.fendetia.cubebattlelive.ui.theme.CblElectric
import com.fendetia.cubebattlelive.ui.theme.CblMuted
import com.fendetia.cubebattlelive.ui.theme.CblWhite

@Composable
fun FriendsScreen(viewModel: FriendsViewModel) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text(
                "Friends",
                color = CblWhite, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.2.sp,
            )
        }

        item { AddFriendCard(viewModel) }

        // The error row is emitted only while errorMessage is non-null, so clearing the message
        // removes the row instead of leaving an empty line.
        viewModel.errorMessage?.let { msg ->
            item { Text(msg, color = CblMuted, fontSize = 12.sp) }
        }

        // Each request section, header included, is left out entirely when its list is empty, so
        // no bare label is shown.
        if (viewModel.feed.incoming.isNotEmpty()) {
            item { SectionLabel("INCOMING REQUESTS") }
            // Keys are prefixed by section because the incoming, sent and friend lists share one
            // LazyColumn and its keys must be unique; a request id that also appears as a friend
            // id would otherwise clash.
            items(viewModel.feed.incoming, key = { "in-${it.requestId}" }) { req ->
                IncomingRequestRow(req, viewModel)
            }
        }

        if (viewModel.feed.outgoing.isNotEmpty()) {
            item { SectionLabel("SENT REQUESTS") }
            items(viewModel.feed.outgoing, key = { "out-${it.requestId}" }) { req ->
                OutgoingRequestRow(req)
            }
        }

        // Unlike the request sections, this header is always shown, and an empty list gets a
        // placeholder card in its place.
        item { SectionLabel("YOUR FRIENDS") }

        if (viewModel.feed.friends.isEmpty()) {
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(CblCard)
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon is decorative, so its content description is null and screen
                    // readers skip it.
                    Icon(Icons.Outlined.People, null, tint = CblMuted, modifier = Modifier.size(44.dp))
                    Text("No friends yet", color = CblWhite, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        } else {
            // Friends are keyed by user id rather than request id, and "fr-" keeps those keys
            // apart from the request keys.
            items(viewModel.feed.friends, key = { "fr-${it.id}" }) { friend ->
                FriendRow(friend, viewModel)
            }
        }

        // Trailing space so the last row is not flush with the bottom edge when scrolled to the
        // end.
        item { Spacer(Modifier.height(20.dp)) }
    }
}

@Composable
private fun AddFriendCard(viewModel: FriendsViewModel) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = CblCard,
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedTextField(
                value = viewModel.username,
                onValueChange = { viewModel.username = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                label = { Text("Search By Username", fontSize = 12.sp) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = CblWhite,
                    unfocusedTextColor = CblWhite,
                    cursorColor = CblElectric,
                    focusedBorderColor = CblElectric,
                    unfocusedBorderColor = CblMuted.copy(alpha = 0.4f),
                    focusedLabelColor = CblElectric,
                    unfocusedLabelColor = CblMuted,
                ),
            )
            Surface(
                onClick = viewModel::sendRequest,
                enabled = viewModel.username.isNotBlank(),
                shape = RoundedCornerShape(12.dp),
                color = CblElectric,
            ) {
                Text(
                    "SEND", color = CblBackground, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                )
            }
        }
    }
}

@Composable
private fun SectionLabel(title: String) {
    Text(
        title, color = CblMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp,
        modifier = Modifier.padding(top = 6.dp),
    )
}

/**
 * Shared avatar-and-name block for a RemoteFriendUser; the caller's modifier goes to the outer Row
 * so rows can give it weight or padding.
 */
@Composable
private fun Identity(
    friend: RemoteFriendUser,
    modifier: Modifier = Modifier,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        CblAvatar(friend.username, friend.avatarUrl, 42.dp, 12.dp)
        Column(Modifier.padding(start = 12.dp)) {
            Text(friend.username, color = CblWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The rating is shown as given, with no formatting applied here.
            Text(
                friend.rating,
                color = CblMuted,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun PersonCard(content: @Composable RowScope.() -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = CblCard) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, content = content)
    }
}

@Composable
private fun IncomingRequestRow(req: RemoteFriendRequest, viewModel: FriendsViewModel) {
    PersonCard {
        Identity(req.user, Modifier.weight(1f))
        TextButton(onClick = { viewModel.respond(req.requestId, "accept") }) { Text("Accept", color = CblElectric) }
        TextButton(onClick = { viewModel.respond(req.requestId, "decline") }) { Text("Decline", color = CblMuted) }
    }
}

@Composable
private fun OutgoingRequestRow(req: RemoteFriendRequest) {
    PersonCard {
        Identity(req.user, Modifier.weight(1f))
        Text("PENDING", color = CblMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun FriendRow(friend: RemoteFriendUser, viewModel: FriendsViewModel) {
    PersonCard {
        Identity(friend, Modifier.weight(1f))
        TextButton(onClick = { viewModel.remove(friend.id) }) { Text("Remove", color = CblDanger) }
    }
}
