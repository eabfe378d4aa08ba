/*
 * Renders the About row of the Me tab; a tap sets the shared section state to "about".
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.MeTabAboutRow(section: MutableState<String>) {
    InfoRow(LcIcons.doc, "About", onClick = { section.value = "about" })
}
