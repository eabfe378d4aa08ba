/*
 * Renders a danger-colored Log out button that calls vm.logout directly, with 8dp padding above
 * and 32dp below.
 */
package com.obrafen.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.MeTabLogoutButton(vm: AppViewModel) {
    SecondaryButton("Log out", vm::logout, color = Lc.Danger, modifier = Modifier.padding(top = 8.dp, bottom = 32.dp))
}
