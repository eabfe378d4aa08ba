/*
 * Draws a lock-icon lazy-list row, "Last seen and online"; tapping it calls openSettings with
 * "privacy".
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LastSeenRowItem(private val vm: AppViewModel) {
    @Composable
    fun LazyItemScope.invoke() {
        InfoRow(LcIcons.lock, "Last seen and online") { vm.openSettings("privacy") }
    }
}
