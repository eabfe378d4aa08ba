/*
 * Renders the Notifications settings row, with a text describing push state and a pill to toggle
 * it. Both the text and the pill read Push.configured, the shared allowed permission state and
 * vm.pushOn. Turning push on can launch the notification permission request through ask instead of
 * enabling push directly.
 */
package com.obrafen.app

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class MeTabNotificationsRow(
    private val vm: AppViewModel,
    private val allowed: MutableState<Boolean>,
    private val ask: ManagedActivityResultLauncher<String, Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingRow(
            "Notifications",
            when {
                // The branches are checked in order, so a build without push configured reports
                // that even when pushOn is set, and a denied permission takes precedence over
                // pushOn.
                !Push.configured -> "Not set up in this build."
                !allowed.value -> "Off: Android is not allowing notifications for Obrafen."
                vm.pushOn -> "On: this phone will be woken for messages and calls."
                else -> "Off."
            },
        ) {
            // When push is not configured no pill is shown, so the row shows text only.
            if (Push.configured) {
                SmallPill(
                    if (vm.pushOn) "Turn off" else "Turn on",
                    {
                        // Turning push off never needs permission; turning it on calls setPush
                        // directly when notifications are already allowed or the API level is
                        // below 33.
                        if (vm.pushOn) {
                            vm.setPush(false)
                        } else if (!allowed.value && Build.VERSION.SDK_INT >= 33) {
                            // Android 13+ needs the runtime permission before push can be enabled
                            ask.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            vm.setPush(true)
                        }
                    },
                    outline = !vm.pushOn,
                )
            }
        }
    }
}
