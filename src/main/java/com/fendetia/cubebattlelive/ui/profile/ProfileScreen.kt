/*
 * Builds the profile screen from a MobileUser and a ProfileViewModel. ProfileScreen lays out one
 * scrolling column: an email banner when needed, the avatar and name, three stat tiles, a QR card,
 * a WCA ID form, status and error text, and the sign-out and delete buttons. The private helpers
 * read view-model fields directly. User actions go back through resendVerification, connectWca and
 * deleteAccount, or through the onLogout callback. The only state owned here is the dialog flag
 * and the dialog's password text; everything else is read from the view model on each
 * recomposition.
 */
package com.fendetia.cubebattlelive.ui.profile

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendetia.cubebattlelive.network.MobileUser
import com.fendetia.cubebattlelive.ui.components.CblAvatar
import com.fendetia.cubebattlelive.ui.theme.CblAccent
import com.fendetia.cubebattlelive.ui.theme.CblCard
import com.fendetia.cubebattlelive.ui.theme.CblDanger
import com.fendetia.cubebattlelive.ui.theme.CblElectric
import com.fendetia.cubebattlelive.ui.theme.CblMuted
import com.fendetia.cubebattlelive.ui.theme.CblSuccess
import com.fendetia.cubebattlelive.ui.theme.CblWhite
import com.fendetia.cubebattlelive.util.QrCode
import com.fendetia.cubebattlelive.util.TimeFormat

/**
 * Renders one user's profile. The user's fields (name, avatar, verification flag) come from the
 * user argument, while counts, the WCA form and messages come from the view model. The view model
 * and the user can therefore change independently.
 */
@Composable
fun ProfileScreen(
    viewModel: ProfileViewModel,
    user: MobileUser,
    onLogout: () -> Unit,
) {
    // Local UI flag kept with plain remember, so it resets to false if the composable leaves
    // composition or the activity is recreated. A delete dialog left open is then closed again.
    var showDeleteDialog by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Verify banner
        if (user.emailVerified == false) {
            // The check compares against false, not with a negation. If emailVerified ever holds
            // null, no banner appears, just as for true.
            VerifyBanner(onResend = viewModel::resendVerification)
            Spacer(Modifier.height(14.dp))
        }

        // Avatar
        CblAvatar(user.username, user.avatarUrl, 92.dp, 28.dp)
        Spacer(Modifier.height(10.dp))
        // The username fills both the title and the handle line below it, so the two always match.
        Text(user.username, color = CblWhite, fontSize = 24.sp, fontWeight = FontWeight.Black)
        Text("@${user.username}", color = CblMuted, fontSize = 14.sp)

        Spacer(Modifier.height(16.dp))

        // Stats row
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The tile shows the size of the view model's solves list. For example, 12 solves
            // gives "12" and an empty list gives "0", never a dash.
            ProfileStat("SOLVES", viewModel.solves.value.size.toString(), Modifier.weight(1f))
            // A null friend count shows a dash, so an unknown value is not mistaken for zero.
            ProfileStat("FRIENDS", viewModel.friendCount?.toString() ?: "—", Modifier.weight(1f))
            // A missing 3×3 best time becomes a dash before formatting. Only a real millisecond
            // value reaches TimeFormat.solveMs.
            val pb = viewModel.threeByThreePbMs()?.let { TimeFormat.solveMs(it) } ?: "—"
            ProfileStat("3×3 PB", pb, Modifier.weight(1f))
        }

        Spacer(Modifier.height(14.dp))
        QrCard(username = user.username)

        Spacer(Modifier.height(14.dp))
        WcaCard(viewModel = viewModel)

        Spacer(Modifier.height(8.dp))
        // Status and error messages are separate fields. If both are set, both lines render,
        // success first.
        viewModel.statusMessage?.let { message ->
            Text(message, color = CblSuccess, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        viewModel.errorMessage?.let { message ->
            Text(message, color = CblDanger, fontSize = 13.sp, textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(18.dp))
        // Signing out is left entirely to the caller; the view model is not touched here.
        TextButton(onClick = onLogout) {
            Text("Sign out", color = CblDanger, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        // This button only opens the confirmation dialog. Deletion itself requires a password
        // inside DeleteAccountDialog.
        TextButton(onClick = { showDeleteDialog = true }) {
            Text("Delete data and account", color = CblDanger, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(24.dp))
    }

    // The dialog is placed outside the scrolling Column, so it overlays the screen rather than
    // taking part in its layout.
    if (showDeleteDialog) {
        DeleteAccountDialog(viewModel = viewModel, onDismiss = { showDeleteDialog = false })
    }
}

@Composable
private fun VerifyBanner(onResend: () -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = CblAccent.copy(alpha = 0.12f), modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Verify your email", color = CblWhite, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("Protect account recovery and tournament notices.", color = CblMuted, fontSize = 12.sp)
            }
            TextButton(onClick = onResend) {
                Text("Send", color = CblAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun ProfileStat(label: String, value: String, modifier: Modifier = Modifier) {
    Surface(shape = RoundedCornerShape(14.dp), color = CblCard, modifier = modifier) {
        Column(Modifier.padding(vertical = 15.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, color = CblMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
            Spacer(Modifier.height(4.dp))
            Text(
                value.takeUnless { it == "DNF" } ?: "—",
                color = CblWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
            )
        }
    }
}

@Composable
private fun QrCard(username: String) {
    val qr = remember(username) { QrCode.generate("cbl://profile/$username", 420) }
    Surface(shape = RoundedCornerShape(18.dp), color = CblCard, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("ADD ME AT A COMP", color = CblMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
            Spacer(Modifier.height(12.dp))
            qr?.let {
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = CblWhite,
                ) {
                    // With a null content description, accessibility services skip the code image;
                    // the caption below carries the meaning.
                    Image(bitmap = it.asImageBitmap(), contentDescription = null)
                }
            }
            Spacer(Modifier.height(10.dp))
            Text("Friends can scan this code to open your Cube Battle profile.", color = CblMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
}

@Composable
private fun WcaCard(viewModel: ProfileViewModel) {
    Surface(shape = RoundedCornerShape(18.dp), color = CblCard, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp)) {
            Text("PROFILE DETAILS", color = CblMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = viewModel.wcaId,
                onValueChange = { viewModel.wcaId = it },
                singleLine = true,
                label = { Text("WCA ID", color = CblMuted) },
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = CblWhite,
                    unfocusedTextColor = CblWhite,
                    focusedBorderColor = CblElectric,
                    unfocusedBorderColor = CblMuted.copy(alpha = 0.4f),
                    cursorColor = CblElectric,
                    focusedLabelColor = CblElectric,
                    unfocusedLabelColor = CblMuted,
                ),
            )
            Spacer(Modifier.height(12.dp))
            // Submission needs a non-blank ID and no save already running. For example, "   "
            // keeps the button disabled, and a second tap while wcaBusy is true is ignored.
            val canSubmit = !viewModel.wcaBusy && viewModel.wcaId.isNotBlank()
            Button(
                onClick = viewModel::connectWca,
                enabled = canSubmit,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = CblElectric,
                    contentColor = CblWhite,
                    disabledContainerColor = CblElectric.copy(alpha = 0.4f),
                    disabledContentColor = CblWhite.copy(alpha = 0.7f),
                ),
            ) {
                // While busy, a small spinner replaces the label inside the same button, so the
                // button keeps its place in the layout.
                if (viewModel.wcaBusy) {
                    CircularProgressIndicator(
                        color = CblWhite,
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(16.dp),
                    )
                } else {
                    Text(
                        "Save WCA",
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

@Composable
private fun DeleteAccountDialog(viewModel: ProfileViewModel, onDismiss: () -> Unit) {
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Delete account?", color = CblWhite) },
        text = {
            Column {
                Text(
                    "This permanently deletes your profile, friendships, tournament entries, synced solves, and devices.",
                    color = CblMuted, fontSize = 14.sp, lineHeight = 20.sp,
                )
                Spacer(Modifier.height(14.dp))
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    singleLine = true,
                    label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = CblWhite,
                        unfocusedTextColor = CblWhite,
                        focusedBorderColor = CblDanger,
                        unfocusedBorderColor = CblMuted.copy(alpha = 0.4f),
                        cursorColor = CblDanger,
                        focusedLabelColor = CblDanger,
                        unfocusedLabelColor = CblMuted,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
                // This is the same errorMessage shown on the main screen, so a failed deletion
                // shows its error both here and behind the dialog.
                viewModel.errorMessage?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = CblDanger, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { viewModel.deleteAccount(password) { onDismiss() } },
                enabled = password.isNotEmpty() && !viewModel.deleteBusy,
            ) {
                // The label follows deleteBusy. Together with the enabled check above, this
                // prevents a second request while one is running. Unlike the WCA field, a
                // whitespace-only password counts as non-empty and enables the button.
                Text(
                    if (viewModel.deleteBusy) "Deleting…" else "Delete",
                    color = CblDanger, fontWeight = FontWeight.Bold,
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = CblMuted) } },
        containerColor = CblCard,
    )
}
