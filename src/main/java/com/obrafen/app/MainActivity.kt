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
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    private val vm: AppViewModel by viewModels()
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
        // The receiver is registered before super.onCreate and held only until the destroy
        // observer below.
        ContextCompat.registerReceiver(
            this, screenOff, android.content.IntentFilter(android.content.Intent.ACTION_SCREEN_OFF),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        lifecycle.addObserver(object : androidx.lifecycle.DefaultLifecycleObserver {
            override fun onDestroy(owner: androidx.lifecycle.LifecycleOwner) {
                // unregisterReceiver throws if the receiver is no longer registered. runCatching
                // keeps that from failing the destroy.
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
        // a link the app was launched with
        intent?.data?.let { vm.handleDeepLink(it) }
        vm.setDeviceAuth { title, done -> DeviceLock.authenticate(this, title, done) }
        setContent {
            // a view-once message blocks screenshots while it is open
            val vo = vm.viewing?.viewOnce ?: false
            // SideEffect runs after every successful composition, so the flag follows each change
            // to vm.viewing.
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
        // Both calls exist only from API 27. On older systems this does nothing, including the
        // reset in onStop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(on)
            setTurnScreenOn(on)
        }
    }

    override fun onNewIntent(intent: Intent) {
        if (intent.hasExtra("incoming_call")) callOverLock(true)
        super.onNewIntent(intent)
        // Int.MIN_VALUE marks a missing extra, and 0 is treated as no conversation too. Either way
        // the view model still gets the call with null.
        val id = intent.getIntExtra("open_conversation", Int.MIN_VALUE)
            .takeIf { it != Int.MIN_VALUE && it != 0 }
        vm.openFromNotification(id)
        // a fresh deep link while the app runs — onCreate only sees the launch one
        intent.data?.let { vm.handleDeepLink(it) }
    }

    override fun onStop() {
        super.onStop()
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
        if (requestCode == 4711) {   // the screen lock's own confirm page
            // The pending callback runs at most once for this request code and is cleared
            // afterwards.
            DeviceLock.pendingOld?.invoke(resultCode == android.app.Activity.RESULT_OK)
            DeviceLock.pendingOld = null
        }
    }

    override fun onStart() {
        super.onStart()
        // A zero stoppedAt means the activity has not stopped since it was created, so the first
        // start never locks. With a grace of 30000 ms, a 45 s absence locks and a 20 s absence
        // does not.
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
    ObrafenTheme(animated = !reduceMotion) {
        Box(
            Modifier
                .fillMaxSize()
                .background(if (vm.ready) Lc.bg else Color(0xFF0B0E1F)),
        ) {
            if (!vm.ready) {
                // The app switches to the main screen only once the splash calls markReady, not as
                // soon as the phase reaches Done.
                SplashScreen(vm.progress, vm.label, vm.phase == Phase.Done, reduceMotion, onFinished = vm::markReady)
                if (vm.phase == Phase.Failed) {
                    // The retry button shows only after a failure and reruns start.
                    PrimaryButton("Try again", onClick = vm::start, modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp))
                }
            } else {
                HomeRoot(vm)
            }
        }
    }
}
