/*
 * Turns push on or off from a pill button. When push is on, a tap turns it off. When it is off, a
 * tap turns it on if notifications are allowed or Android is below API 33, and otherwise asks for
 * the permission first.
 */
package com.obrafen.app

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private fun togglePush(
    model: AppViewModel,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    allowed: MutableState<Boolean>,
) {
    if (model.pushOn) {
        model.setPush(false)
    } else if (allowed.value || Build.VERSION.SDK_INT < 33) {
        model.setPush(true)
    } else {
        // Android 13+ needs the notification permission before push can be turned on.
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

/**
 * The button beside the Notifications row.
 */
@Composable
internal fun NotificationsToggle(
    vm: AppViewModel,
    ask: ManagedActivityResultLauncher<String, Boolean>,
    allowed: MutableState<Boolean>,
) {
    if (!Push.configured) return
    // Keyed on vm and ask only; allowed.value is read at tap time, so a later grant still counts.
    val toggle = remember(vm, ask) {
        { togglePush(vm, ask, allowed) }
    }
    SmallPill(if (vm.pushOn) "Turn off" else "Turn on", toggle, primary = !vm.pushOn)
}
