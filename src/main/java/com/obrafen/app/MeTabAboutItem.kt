/*
 * Draws a tappable "About" row for a lazy list; a tap writes "about" into the section state that
 * the caller shares with this row.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class MeTabAboutItem(
    private val section: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // With no keys, remember builds the click lambda once and reuses it on every
        // recomposition.
        InfoRow(
            LcIcons.doc, "About",
            onClick = remember { { section.value = "about" } },
        )
    }
}
