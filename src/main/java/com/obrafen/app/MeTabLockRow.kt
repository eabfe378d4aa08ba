/*
 * Renders the Lock settings row as a lazy list item, labelling the view model's lock grace period
 * and attaching LockDialog, which is driven by the shared dialog state.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class MeTabLockRow(
    private val vm: AppViewModel,
    private val dialog: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingRow("Lock", "Lock after leaving the app for: " + lockLabel(vm.lockGraceMs)) { LockDialog(dialog) }
    }
}
