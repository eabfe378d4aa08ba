/*
 * Renders the Change password row; a tap clears any earlier profile error in the view model, then
 * opens the "password" dialog.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.MeTabPasswordRow(vm: AppViewModel, dialog: MutableState<String>) {
    InfoRow(LcIcons.lock, "Change password", onClick = { vm.clearProfileError(); dialog.value = "password" })
}
