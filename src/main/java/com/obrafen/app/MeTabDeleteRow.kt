/*
 * Renders a danger-colored Delete account row whose tap calls vm.openSettings with "delete".
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.MeTabDeleteRow(vm: AppViewModel) {
    InfoRow(LcIcons.trash, "Delete account", color = Lc.Danger, onClick = { vm.openSettings("delete") })
}
