/*
 * Draws a "Linked devices" row whose tap goes to the view model's openDevices rather than to any
 * local state.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MeTabDevicesItem(
    private val model: AppViewModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Keyed on model, so the remembered lambda is replaced when the view model instance
        // changes.
        InfoRow(
            LcIcons.devices,
            "Linked devices",
            onClick = remember(model) {
                {
                    model.openDevices()
                }
            },
        )
    }
}
