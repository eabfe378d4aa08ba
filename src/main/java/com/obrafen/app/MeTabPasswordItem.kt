/*
 * Draws a "Change password" row whose tap clears the view model's profile error and then sets the
 * shared dialog key to "password".
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class MeTabPasswordItem(
    private val model: AppViewModel,
    private val dialog: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        InfoRow(
            LcIcons.lock,
            "Change password",
            onClick = remember(model) {
                {
                    // Clearing before the key changes means no stale profile error is held when
                    // the dialog opens.
                    model.clearProfileError()
                    dialog.value = "password"
                }
            },
        )
    }
}
