/*
 * Draws a red "Delete account" row; a tap asks the view model to open its settings at the "delete"
 * entry.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MeTabDeleteItem(
    private val model: AppViewModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Keying remember on model rebuilds the click lambda only when a different view model
        // instance is passed in.
        InfoRow(
            LcIcons.trash,
            "Delete account",
            color = Lc.danger,
            onClick = remember(model) {
                {
                    model.openSettings("delete")
                }
            },
        )
    }
}
