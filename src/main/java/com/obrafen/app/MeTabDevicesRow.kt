/*
 * Renders the Linked devices row, which calls the view model's openDevices on tap.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.MeTabDevicesRow(vm: AppViewModel) {
    InfoRow(LcIcons.devices, "Linked devices", onClick = { vm.openDevices() })
}
