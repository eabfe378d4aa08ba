/*
 * Renders the Change username row as "@username"; a tap clears any earlier profile error before
 * opening the "username" dialog.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.MeTabUsernameRow(me: Profile, vm: AppViewModel, dialog: MutableState<String>) {
    InfoRow(LcIcons.user, "Change username", "@${me.username}", onClick = { vm.clearProfileError(); dialog.value = "username" })
}
