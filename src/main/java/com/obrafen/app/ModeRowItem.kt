/*
 * Shows the notification-mode setting as one lazy-list row: a description of the current mode,
 * plus Private and Normal pills that pass the chosen key to vm.setMode. The profile's
 * notificationMode decides both which text appears and which pill is primary.
 */
package com.obrafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

internal class ModeRowItem(private val me: Profile?, private val vm: AppViewModel) {
    @Composable
    fun LazyItemScope.invoke() {
        // Only the exact string "normal" counts, so a null profile or any other value gets the
        // Private text.
        val modeGood = me?.notificationMode == "normal"
        SettingRow(
            "Mode",
            if (modeGood)
                "Normal: you sign in once and stay signed in on this phone. Notifications show who wrote (never what). Nobody signs you out, and the app opens straight in. The sign-in is kept locked by Android's secure storage."
            else
                "Private: nothing is kept on this phone. A notification looks like \"You have a new notification\", then your session ends, and you sign in again with your password. The app locks when you leave it.",
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Primary here is the inverse of modeGood, so exactly one pill is highlighted, and
                // with no profile it is Private.
                SmallPill(
                    "Private",
                    onClick = { vm.setMode("private") },
                    primary = me?.notificationMode != "normal",
                )
                SmallPill("Normal", onClick = { vm.setMode("normal") }, primary = modeGood)
            }
        }
    }
}
