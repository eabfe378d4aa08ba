/*
 * Hosts the app's Compose UI and turns system events into calls on a shared AppViewModel: launch
 * and new intents (incoming call, notification conversation id, deep link), screen-off broadcasts,
 * and start/stop transitions. On start, the time since the last stop is checked against the view
 * model's grace period to decide between locking and marking the app visible. The composables only
 * read view-model state: ObrafenRoot shows the splash until the model is ready, then HomeRoot.
 * SignInPanel collects credentials and hands the password out as a char array before clearing its
 * field.
 */
package com.obrafen.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.SideEffect
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    /**
     * Obtained through viewModels(), so the same instance survives configuration changes and is
     * shared by the receiver, lifecycle callbacks and composables below.
     */
    private val vm: AppViewModel by viewModels()
    /**
     * elapsedRealtime of the last onStop; 0 means the activity has not stopped yet, so the first
     * onStart never counts as coming back.
     */
    private var stoppedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        // launched for an incoming call: show over a lock screen and wake it
        if (intent?.hasExtra("incoming_call") == true) callOverLock(true)
        // the screen going off is reported to the view model right away
        val screenOff = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
                vm.screenOff()
            }
        }
        // Registered not-exported, so the receiver only gets the system's screen-off broadcast.
        ContextCompat.registerReceiver(
            this, screenOff, android.content.IntentFilter(android.content.Intent.ACTION_SCREEN_OFF),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
            override fun onDestroy(owner: androidx.lifecycle.LifecycleOwner) {
                // runCatching absorbs the exception unregisterReceiver throws if the receiver is
                // no longer registered.
                runCatching { unregisterReceiver(screenOff) }
            }
        })
        super.onCreate(savedInstanceState)
        LcTheme.load(this)   // the themes, before the first frame
        // reduce-motion: on when the system animation scale is off
        val reduceMotion = android.provider.Settings.Global.getFloat(
            contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        // a notification opens its conversation instead of the top
        intent?.let { launch ->
            vm.openFromNotification(launch.getIntExtra("open_conversation", Int.MIN_VALUE)
                .takeIf { it != Int.MIN_VALUE && it != 0 })
        }
        // a ringing call's notification: the messenger comes up with the call screen
        if (intent?.hasExtra("incoming_call") == true) vm.showIncomingCall()
        // a link the app was launched with
        intent?.data?.let { vm.handleDeepLink(it) }
        // The view model gets a way to ask for the device credential through this activity; done
        // receives the outcome.
        vm.setDeviceAuth { title, done -> DeviceLock.authenticate(this, title, done) }
        setContent {
            // a view-once message blocks screenshots while it is open
            val vo = vm.viewing?.viewOnce ?: false
            // SideEffect runs after every committed recomposition, so FLAG_SECURE is added or
            // cleared each time the viewed message changes.
            SideEffect {
                if (vo) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
            }
            // the background behind the bars, icons in the right key — follows the theme
            val dark = LcTheme.dark
            SideEffect {
                window.statusBarColor = Lc.bg.toArgb()
                window.navigationBarColor = Lc.bg.toArgb()
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    // Light bars mean dark icons, so they are requested only when the theme is not
                    // dark.
                    isAppearanceLightStatusBars = !dark
                    isAppearanceLightNavigationBars = !dark
                }
            }
            ObrafenRoot(vm, reduceMotion)
        }
    }

    /**
     * Shows the activity over the lock screen and turns the screen on; lifted
     * again when the activity stops.
     */
    private fun callOverLock(on: Boolean) {
        // setShowWhenLocked and setTurnScreenOn exist from API 27; on older versions this does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(on)
            setTurnScreenOn(on)
        }
    }

    override fun onNewIntent(intent: Intent) {
        // The call flags are set before super.onNewIntent, so a call arriving while the activity
        // runs also shows over the lock screen.
        if (intent.hasExtra("incoming_call")) { callOverLock(true); vm.showIncomingCall() }
        super.onNewIntent(intent)
        // Int.MIN_VALUE marks a missing extra and 0 is treated the same: an extra of 42 gives 42,
        // while absent or 0 gives null, and openFromNotification is still called with null.
        val id = intent.getIntExtra("open_conversation", Int.MIN_VALUE)
            .takeIf { it != Int.MIN_VALUE && it != 0 }
        vm.openFromNotification(id)
        // a fresh deep link while the app runs — onCreate only sees the launch one
        intent.data?.let { vm.handleDeepLink(it) }
    }

    override fun onStop() {
        super.onStop()
        // Clears the flags set for an incoming call so the activity does not stay above the lock
        // screen.
        callOverLock(false)   // never over a lock screen from the background
        // remember when the app left, and close the locked folder
        stoppedAt = android.os.SystemClock.elapsedRealtime()
        vm.appVisible(false)
        vm.closeLockedFolder()
    }

    // the screen lock's confirm page answers here
    @Deprecated("Android 8: the screen lock's confirm page answers here")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DeviceLock.REQUEST_OLD) {   // the screen lock's own confirm page
            // The callback gets true only for RESULT_OK; it is cleared afterwards so a later
            // result cannot fire it a second time.
            DeviceLock.pendingOld?.invoke(resultCode == android.app.Activity.RESULT_OK)
            DeviceLock.pendingOld = null
        }
    }

    override fun onStart() {
        super.onStart()
        // Example: stopped at 10 000 ms, started at 40 000 ms with a 20 000 ms grace gives 30 000
        // > 20 000, so away is true. A negative grace makes the lock condition false, so it turns
        // locking off. A busy call or transfer also keeps the app from locking. When the app does
        // not lock, it is only marked visible again.
        val away = stoppedAt != 0L
            && android.os.SystemClock.elapsedRealtime() - stoppedAt >
                vm.lockGraceMs
        // a running call or transfer keeps the app from locking
        if (away && vm.lockGraceMs >= 0 && vm.signedIn && !vm.staysSignedIn
            && vm.calls?.busy != true && !Transfers.busy) vm.lock()
        else vm.appVisible(true)
    }
}

// =====================================================================================
// App root
// =====================================================================================
@Composable
private fun ObrafenRoot(vm: AppViewModel, reduceMotion: Boolean) {
    // Animations are turned off when the system animator scale is 0.
    ObrafenTheme(animated = !reduceMotion) {
        Box(
            Modifier
                .fillMaxSize()
                .background(if (vm.ready) Lc.bg else Color(0xFF0B0E1F)),
        ) {
            if (!vm.ready) {
                // The splash is told when loading reaches Done and calls markReady when its own
                // finish completes, which flips ready and swaps in HomeRoot.
                SplashScreen(vm.progress, vm.label, vm.phase == Phase.Done, reduceMotion, onFinished = vm::markReady)
                if (vm.phase == Phase.Failed) {
                    // Only the Failed phase offers a retry, which restarts loading through
                    // vm.start.
                    PrimaryButton("Try again", onClick = vm::start, modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp))
                }
            } else {
                HomeRoot(vm)
            }
        }
    }
}

/**
 * Renders one of two forms. SignIn asks for a username and password. The other mode asks only for
 * the previous password or passphrase and offers a two-step "start again".
 */
@Composable
fun SignInPanel(
    mode: SignInMode,
    note: String?,
    error: String?,
    onSubmit: (username: String, password: CharArray) -> Unit,
    onStartAgain: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
    onCreateAccount: (() -> Unit)? = null,
) {
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    // Keyed on mode, so the start-again confirmation resets whenever the mode changes, while user
    // and pass keep their text.
    var confirmFresh by remember(mode) { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    // SignIn needs a non-blank username and a non-empty password. The other mode ignores the
    // username.
    val ok = if (mode == SignInMode.SignIn) user.isNotBlank() && pass.isNotEmpty() else pass.isNotEmpty()

    fun submit() {
        if (ok) {
            // The password leaves as a new CharArray and the field is cleared right after; the
            // username is kept for a retry.
            onSubmit(user, pass.toCharArray())
            pass = ""
        }
    }
    val text = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next)
    val secret = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Done)
    // Next on the username field moves focus down to the password field, whose Done submits.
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
            // The first tap only reveals the warning; onStartAgain is reachable only from the
            // second button.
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
