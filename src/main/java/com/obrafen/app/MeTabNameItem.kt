/*
 * Draws a "Change name" row showing the current display name; a tap seeds the shared name state,
 * then opens the name dialog by setting its key.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class MeTabNameItem(
    private val me: Profile,
    private val name: MutableState<String>,
    private val dialog: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        InfoRow(
            LcIcons.edit,
            "Change name",
            me.displayName,
            onClick = remember(me) {
                {
                    // Seeding first makes the dialog start from the saved name, not leftover text.
                    name.value = me.displayName
                    dialog.value = "name"
                }
            },
        )
    }
}
