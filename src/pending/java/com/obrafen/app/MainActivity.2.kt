package com.obrafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SignInPanel(
    mode: SignInMode,
    note: String?,
    error: String?,
    onSubmit: (username: String, store: CharArray) -> Unit,
    onStartAgain: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
    onCreateAccount: (() -> Unit)? = null,
) {
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    // Keyed on mode, so switching modes clears a half-confirmed "start again" and the warning has
    // to be confirmed afresh.
    var confirmFresh by remember(mode) { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    // Sign-in needs a non-blank username and a non-empty password. A password of only spaces still
    // counts. The other mode asks for the password alone.
    val ok = if (mode == SignInMode.SignIn) user.isNotBlank() && pass.isNotEmpty() else pass.isNotEmpty()

    fun submit() {
        // The keyboard's Done action reaches here as well as the button, so the same check guards
        // both paths.
        if (ok) {
            // In the unlock mode no username field is shown, so user is passed as it stands,
            // normally "".
            onSubmit(user, pass.toCharArray())
            // Only the password is cleared after submitting. The username stays, so a failed
            // attempt needs just the password retyped.
            pass = ""
        }
    }
    val text = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next)
    val secret = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Done)
    val next = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) })
    val round = RoundedCornerShape(14.dp)

    AuthScaffold(onBack = onBack, modifier = modifier) {
        AuthTitle(
            if (mode == SignInMode.SignIn) "Welcome back" else "Your chats",
            note ?: "Sign in with your username and password.",
        )
        if (error != null) AuthError(error)
        if (mode == SignInMode.SignIn) {
            LcField(user, { user = it }, placeholder = "Username", keyboardOptions = text, keyboardActions = next, shape = round, leadingIcon = LcIcons.user)
            LcField(pass, { pass = it }, placeholder = "Password", isPassword = true, keyboardOptions = secret, keyboardActions = KeyboardActions(onDone = { submit() }), shape = round, leadingIcon = LcIcons.lock)
            AuthButton("Sign in", ::submit, enabled = ok)
            onCreateAccount?.let { AuthSwitchRow("New here?", "Create an account", it) }
        } else {
            LcField(pass, { pass = it }, placeholder = "Previous password or passphrase", isPassword = true, keyboardOptions = secret, keyboardActions = KeyboardActions(onDone = { submit() }), shape = round, leadingIcon = LcIcons.lock)
            AuthButton("Open my chats", ::submit, enabled = ok)
            // Two taps are needed, because starting again loses the chats in the app.
            if (!confirmFresh) {
                TextLink("Start again (your chats in the app are lost)", { confirmFresh = true }, color = Color(0xFFA1A1AA))
            } else {
                Text(
                    "Start again? The chats you had in the app cannot be brought back.",
                    fontSize = 14.sp,
                    color = Lc.danger,
                )
                SecondaryButton("Yes, start again", onStartAgain)
            }
        }
    }
}
