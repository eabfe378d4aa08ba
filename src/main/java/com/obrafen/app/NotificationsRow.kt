package com.obrafen.app

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Whether this phone should be woken by the push service when a message or a call
 * comes while the app is closed.
 */
@Composable
internal fun LazyItemScope.NotificationsRow(
    vm: AppViewModel,
    ask: ManagedActivityResultLauncher<String, Boolean>,
    allowed: MutableState<Boolean>,
) {
    SettingRow(
        label = "Notifications",
        detail = when {
            // Order matters: a build without push ranks first, then Android's permission, so
            // pushOn alone never shows "On" while notifications are blocked.
            !Push.configured -> "Not set up in this build."
            !allowed.value -> "Off: Android is not allowing notifications for Obrafen."
            vm.pushOn -> "On: this phone will be woken for messages and calls."
            else -> "Off."
        },
        control = { NotificationsToggle(vm, ask, allowed) },
    )
}
