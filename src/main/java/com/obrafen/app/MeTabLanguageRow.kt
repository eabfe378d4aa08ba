/*
 * Renders the Language row with I18n.currentName() as its value; a tap opens the "language"
 * settings screen.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.MeTabLanguageRow(vm: AppViewModel) {
    InfoRow(LcIcons.globe, "Language", I18n.currentName(), onClick = { vm.openSettings("language") })
}
