package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The auto-lock grace: how long the app keeps you in after you leave it.
 */
@Composable
internal fun LazyItemScope.LockRow(vm: AppViewModel, dialog: MutableState<String>) {
    // The dialog state comes from the caller and is handed to LockDialog, which works through it.
    SettingRow(
        label = "Lock",
        detail = "Lock after leaving the app for: ${lockLabel(vm.lockGraceMs)}",
        control = { LockDialog(dialog) },
    )
}
