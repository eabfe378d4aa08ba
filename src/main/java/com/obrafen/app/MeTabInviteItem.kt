/*
 * Draws an "Invite friends" row; a tap passes the "invite" key to openSettings, the same entry
 * point the delete and language rows use with their own keys.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MeTabInviteItem(
    private val model: AppViewModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        InfoRow(
            LcIcons.addUser,
            "Invite friends",
            onClick = remember(model) {
                {
                    model.openSettings("invite")
                }
            },
        )
    }
}
