/*
 * Renders the Invite friends row; a tap opens the "invite" settings screen through the view model.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.MeTabInviteRow(vm: AppViewModel) {
    InfoRow(LcIcons.addUser, "Invite friends", onClick = { vm.openSettings("invite") })
}
