/*
 * Draws a lazy-list info row labelled "Blocked people"; tapping it calls openSettings with
 * "blocked".
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BlockedRowItem(private val vm: AppViewModel) {
    @Composable
    fun LazyItemScope.invoke() {
        InfoRow(LcIcons.ban, "Blocked people") { vm.openSettings("blocked") }
    }
}
