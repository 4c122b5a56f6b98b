/*
 * Compose UI for signing in or creating an account, with all form state held on AuthViewModel and
 * read on each recomposition. AuthScreen reads viewModel.mode to choose the field set: one
 * identifier field for LOGIN, username and email fields otherwise, plus a password field in both
 * cases. Every field writes its text back to a view model property on each change, so the screen
 * keeps no local state. Submission goes through viewModel::submit, from either the button or the
 * password field's Done key. The button's enabled state comes from canSubmit, and its content
 * swaps to a spinner while isSubmitting is true.
 */
package com.fendetia.cubebattlelive.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fendetia.cubebattlelive.ui.theme.CblBackground
import com.fendetia.cubebattlelive.ui.theme.CblCard
import com.fendetia.cubebattlelive.ui.theme.CblDanger
import com.fendetia.cubebattlelive.ui.theme.CblElectric
import com.fendetia.cubebattlelive.ui.theme.CblMuted
import com.fendetia.cubebattlelive.ui.theme.CblWhite

/**
 * Sign-in / sign-up screen. A single Sign in | Sign up toggle swaps the field set and drives
 * [AuthViewModel.mode]; the button and the password field's Done action call [AuthViewModel.submit].
 */
@Composable
fun AuthScreen(viewModel: AuthViewModel) {
    // Fills the whole screen with the background colour and centres the form column inside it.
    Box(
        modifier = Modifier.fillMaxSize().background(CblBackground),
        contentAlignment = Alignment.Center,
    ) {
        // Padding is applied after verticalScroll, so it scrolls with the content. widthIn then
        // caps the content at 460dp inside the 24dp side padding, which keeps the form narrow on
        // wide screens while letting it shrink on phones.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 40.dp)
                .widthIn(max = 460.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            BrandWordmark()
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Race. Rank. Repeat.",
                color = CblMuted,
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(28.dp))

            // The toggle keeps no selection of its own; it shows viewModel.mode and reports a
            // tapped tab's mode back through switchMode.
            AuthModeToggle(mode = viewModel.mode, onSelect = viewModel::switchMode)
            Spacer(Modifier.height(20.dp))

            // Only LOGIN gets the single identifier field; any other mode gets the username and
            // email pair. The identifier uses the email keyboard because the label accepts either
            // a username or an email.
            if (viewModel.mode == AuthMode.LOGIN) {
                CblTextField(
                    value = viewModel.identifier,
                    onValueChange = { viewModel.identifier = it },
                    label = "Username or email",
                    keyboardType = KeyboardType.Email,
                )
            } else {
                CblTextField(
                    value = viewModel.username,
                    onValueChange = { viewModel.username = it },
                    label = "Username",
                    keyboardType = KeyboardType.Text,
                )
                Spacer(Modifier.height(12.dp))
                CblTextField(
                    value = viewModel.email,
                    onValueChange = { viewModel.email = it },
                    label = "Email",
                    keyboardType = KeyboardType.Email,
                )
            }
            Spacer(Modifier.height(12.dp))
            // The password field sits outside the mode branch, so both modes share the same
            // password property. It is the only field given Done and an action, so the Done key
            // submits straight from it.
            CblTextField(
                value = viewModel.password,
                onValueChange = { viewModel.password = it },
                label = "Password",
                keyboardType = KeyboardType.Password,
                isPassword = true,
                imeAction = ImeAction.Done,
                onImeAction = viewModel::submit,
            )

            // The spacer sits inside let, so a null errorMessage adds no gap at all, not just
            // empty text.
            viewModel.errorMessage?.let { message ->
                Spacer(Modifier.height(14.dp))
                Text(
                    text = message,
                    color = CblDanger,
                    fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(22.dp))
            // The disabled colours are faded copies of the enabled ones, so a disabled button
            // keeps the brand colour at lower alpha.
            Button(
                onClick = viewModel::submit,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = viewModel.canSubmit,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = CblElectric,
                    contentColor = CblWhite,
                    disabledContainerColor = CblElectric.copy(alpha = 0.4f),
                    disabledContentColor = CblWhite.copy(alpha = 0.7f),
                ),
            ) {
                // While submitting, the spinner replaces the label inside the same 52dp button, so
                // the layout does not shift; 22dp keeps it inside that height.
                if (viewModel.isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(22.dp),
                        color = CblWhite,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // The label follows the mode, so it changes as soon as the toggle changes
                    // viewModel.mode.
                    Text(
                        text = if (viewModel.mode == AuthMode.LOGIN) "Sign in" else "Create account",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/** Heavy italic "CUBE BATTLE" + electric "LIVE". */
@Composable
internal fun BrandWordmark() {
    // Two Text calls let "LIVE" take a different colour. The trailing space inside "CUBE BATTLE "
    // provides the gap between the words.
    Row(verticalAlignment = Alignment.Top) {
        Text(
            text = "CUBE BATTLE ",
            color = CblWhite,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black,
            fontStyle = FontStyle.Italic,
        )
        Text(
            text = "LIVE",
            color = CblElectric,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black,
            fontStyle = FontStyle.Italic,
        )
    }
}

/**
 * Two tabs with weight 1f split the padded card evenly. Each tab's selected flag is derived from
 * mode, and a tap passes that tab's fixed AuthMode to onSelect.
 */
@Composable
private fun AuthModeToggle(mode: AuthMode, onSelect: (AuthMode) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CblCard, RoundedCornerShape(12.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        ToggleTab(
            label = "Sign in",
            selected = mode == AuthMode.LOGIN,
            modifier = Modifier.weight(1f),
        ) { onSelect(AuthMode.LOGIN) }
        ToggleTab(
            label = "Sign up",
            selected = mode == AuthMode.SIGNUP,
            modifier = Modifier.weight(1f),
        ) { onSelect(AuthMode.SIGNUP) }
    }
}

/**
 * An unselected tab uses the card colour as its container, so only the selected tab stands out in
 * electric. The 10dp vertical contentPadding replaces the button default and keeps the text within
 * the 42dp height.
 */
@Composable
private fun ToggleTab(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(42.dp),
        shape = RoundedCornerShape(9.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) CblElectric else CblCard,
            contentColor = if (selected) CblWhite else CblMuted,
        ),
        contentPadding = PaddingValues(vertical = 10.dp),
    ) {
        Text(text = label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Only onDone is wired, so onImeAction runs only for fields whose imeAction is Done. With the
 * default Next, no onNext is set, so Compose's default handling for that key applies instead.
 */
@Composable
private fun CblTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType,
    isPassword: Boolean = false,
    imeAction: ImeAction = ImeAction.Next,
    onImeAction: (() -> Unit)? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onImeAction?.invoke() }),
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
}
