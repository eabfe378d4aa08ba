/*
 * Renders the account-creation form in Compose and passes its inputs to AppViewModel. A verified
 * identity in vm.signUpGoogle pre-fills the username and display name. Without one, and while
 * sign-ups are open, the user can start Google verification in an external app or go through an
 * email-code flow whose step depends on vm.emailCodeSentTo. The username's availability is checked
 * through Api.usernameCheck after typing pauses, and create() runs the local validation before
 * calling vm.createAccount.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * A letter followed by 2 to 19 letters, digits or underscores, so 3 to 20 characters in all; "a_1"
 * passes, while "1ab" and "ab" fail.
 */
private val USERNAME = Regex("^[a-zA-Z][a-zA-Z0-9_]{2,19}$")
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}$")

@Composable
fun SignUpScreen(vm: AppViewModel) {
    // System Back closes the sign-up screen.
    BackHandler(enabled = true) { vm.closeSignUp() }
    // The viaEmail flag on this identity separates the email-code path from Google when the
    // confirmation line is built.
    val google = vm.signUpGoogle

    // Pre-fill the username from the verified email's local part, keeping only
    // letters, digits and underscores and starting at the first letter.
    val suggested = google?.email?.substringBefore('@')?.filter { it.isLetterOrDigit() || it == '_' }
        ?.trimStart { !(it.isLetter()) }?.take(20).orEmpty()
    var username by remember(google) { mutableStateOf(suggested) }
    // Pre-fill the display name from the verified identity's name, if any.
    var displayName by remember(google) { mutableStateOf(google?.name ?: "") }
    // The passwords are not keyed on the identity, so they survive a change of verification.
    var pass by remember { mutableStateOf("") }
    var pass2 by remember { mutableStateOf("") }
    // Null means there is no result yet: the field is blank, a check is waiting or in flight, or
    // the check failed. In all of these cases no hint row is drawn.
    var usernameStatus by remember { mutableStateOf<Pair<Boolean, String?>?>(null) } // available, reason
    var err by remember { mutableStateOf<String?>(null) }
    val ctx = LocalContext.current
    val focus = LocalFocusManager.current

    var emailInput by remember { mutableStateOf("") }
    var emailFormOpen by remember { mutableStateOf(false) }
    // Cleared whenever a code is sent to another address.
    var code by remember(vm.emailCodeSentTo) { mutableStateOf("") }

    // Debounced username availability check (skipped while the username is blank).
    LaunchedEffect(username) {
        // Clearing the status first hides the previous username's result while the new check
        // waits.
        usernameStatus = null
        if (username.isBlank()) return@LaunchedEffect
        // Each keystroke restarts this effect and cancels the pending delay, so only a username
        // left unchanged for 400 ms reaches the server.
        delay(400)
        // A failed call becomes null, which shows no hint instead of an error.
        usernameStatus = runCatching { Api.usernameCheck(username.trim()) }.getOrNull()
    }

    // The checks run in order and only the first failing rule is reported. For example, a short
    // username with mismatched passwords shows only the username message.
    fun create() {
        err = when {
            !username.trim().matches(USERNAME) -> "Username must be 3-20 characters, start with a letter, and use only letters, numbers and underscores"
            pass.length < 8 -> "Password must be at least 8 characters"
            pass != pass2 -> "The two passwords are not the same"
            else -> null
        }
        // When a check fails, err stays set and takes precedence over vm.signUpError in the error
        // line below.
        if (err == null) vm.createAccount(username, pass, displayName)
    }

    AuthScaffold(onBack = { vm.closeSignUp() }) {
        // A closed sign-up state wins over a verified identity when the subtitle is chosen.
        AuthTitle("Create account", when {
            !vm.signUpOpen -> "New accounts are closed right now."
            google != null -> "Now pick a username and a password for Obrafen."
            else -> "Pick a username and a password. Your chats stay private."
        })

        if (google != null) {
            // Already verified (Google or email) — identity is set; just confirm it.
            val how = if (google.viaEmail) "Email verified: " else "Google verified "
            Text(
                "✓ $how${google.email}", fontSize = 13.sp,
                color = Color(0xFFBBF7D0),
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(Color(0x1F22C55E)).padding(horizontal = 12.dp, vertical = 10.dp),
            )
        } else if (vm.signUpOpen && (vm.signUpGoogleOn || vm.signUpEmailOn)) {
            // Sign-ups are open — let the user pick a verification path.
            if (vm.signUpGoogleOn) {
                AuthAltButton("Continue with Google", {
                    // runCatching ignores a failure to start a viewing activity for the server's
                    // Google start URL, so the screen keeps running.
                    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$BASE/api/auth/google/start?target=app"))) }
                }, glyph = "G")
            }
            if (vm.signUpEmailOn) {
                // If a code was already sent, show the code step; otherwise show
                // the inline email entry / mail button.
                val codeSentTo = vm.emailCodeSentTo
                if (codeSentTo != null) {
                    Text("We sent a 6-digit code to $codeSentTo.", fontSize = 13.sp, color = Lc.muted)
                    // Input is reduced to digits and capped at six, so a length of exactly 6 means
                    // the code is complete.
                    LcField(code, { code = it.filter(Char::isDigit).take(6) }, label = "6-digit code", icon = LcIcons.lock,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { if (code.length == 6) vm.emailVerify(code) }),
                        shape = RoundedCornerShape(14.dp))
                    // The button stays disabled until all six digits are present.
                    AuthButton("Verify", { vm.emailVerify(code) }, enabled = code.length == 6, loading = vm.emailBusy)
                    TextLink("Send a new code", { vm.emailAgain() })
                } else if (emailFormOpen) {
                    // The address is trimmed and capped at 254 characters on every edit. Sending,
                    // by button or keyboard, needs a match with EMAIL.
                    LcField(emailInput, { emailInput = it.trim().take(254) }, label = "Email address", icon = LcIcons.mail,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done, autoCorrectEnabled = false),
                        keyboardActions = KeyboardActions(onDone = { if (emailInput.matches(EMAIL)) vm.emailSend(emailInput) }),
                        shape = RoundedCornerShape(14.dp))
                    AuthButton("Send code", { vm.emailSend(emailInput) },
                        enabled = emailInput.matches(EMAIL), loading = vm.emailBusy)
                } else {
                    AuthAltButton("Continue with email", { emailFormOpen = true }, icon = LcIcons.mail)
                }
            }
            // AuthOr separates the verification options from the username and password form below.
            AuthOr()
        }

        (err ?: vm.signUpError)?.let { AuthError(it) }

        // The username is trimmed and capped at 20 characters on each edit, which matches the
        // USERNAME maximum. Every change restarts the availability check.
        LcField(
            value = username, onValueChange = { username = it.trim().take(20) },
            label = "Username", icon = LcIcons.user,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next, autoCorrectEnabled = false),
            keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
            shape = RoundedCornerShape(14.dp),
        )
        // A server-supplied reason is shown for an unavailable name, with generic text when none
        // is given.
        usernameStatus?.let { (ok, reason) ->
            Text(
                if (ok) "✓ Available" else reason ?: "Not available", fontSize = 12.sp,
                color = if (ok) Color(0xFF4ADE80) else Color(0xFFFCA5A5),
                modifier = Modifier.padding(start = 4.dp),
            )
        }

        // The display name is only capped at 50 characters and is not validated.
        LcField(
            value = displayName, onValueChange = { displayName = it.take(50) },
            label = "Name shown to friends (optional)", icon = LcIcons.users,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
            shape = RoundedCornerShape(14.dp),
        )

        // The password is stored as typed without trimming, so surrounding spaces count toward the
        // 8-character minimum.
        LcField(
            value = pass, onValueChange = { pass = it },
            label = "Password (at least 8 characters)", icon = LcIcons.lock,
            password = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next, autoCorrectEnabled = false),
            keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
            shape = RoundedCornerShape(14.dp),
        )
        // Done on the confirmation field submits only while sign-ups are open, the same condition
        // that enables the button.
        LcField(
            value = pass2, onValueChange = { pass2 = it },
            label = "Repeat the password", icon = LcIcons.lock,
            password = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done, autoCorrectEnabled = false),
            keyboardActions = KeyboardActions(onDone = { if (vm.signUpOpen) create() }),
            shape = RoundedCornerShape(14.dp),
        )
        Text(
            "This password opens your encrypted chats. We can't recover it, so keep it safe.",
            fontSize = 12.sp, color = Color(0xFF8A8A96),
        )

        // The button shares create() with the keyboard Done action, and vm.signUpBusy drives its
        // loading state.
        AuthButton(
            "Create account",
            ::create,
            enabled = vm.signUpOpen, loading = vm.signUpBusy,
        )
        // Always offer a way back to sign-in.
        AuthSwitchRow("Already have an account?", "Sign in") { vm.closeSignUp() }
    }
}
