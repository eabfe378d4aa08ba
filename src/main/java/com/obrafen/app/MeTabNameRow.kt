/*
 * Renders the Change name row, showing the profile's current display name.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.MeTabNameRow(me: Profile, name: MutableState<String>, dialog: MutableState<String>) {
    // The name field is filled before the dialog is set, so editing starts from the current name.
    InfoRow(LcIcons.edit, "Change name", me.displayName, onClick = { name.value = me.displayName; dialog.value = "name" })
}
