/*
 * Draws a "Change username" row showing the username with an "@" prefix, so "sam" becomes "@sam";
 * a tap clears the profile error and opens the "username" dialog.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class MeTabUsernameItem(
    private val me: Profile,
    private val model: AppViewModel,
    private val dialog: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        InfoRow(
            LcIcons.user,
            "Change username",
            "@" + me.username,
            onClick = remember(model) {
                {
                    model.clearProfileError()
                    dialog.value = "username"
                }
            },
        )
    }
}
