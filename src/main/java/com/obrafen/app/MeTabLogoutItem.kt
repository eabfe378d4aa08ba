/*
 * Draws a red "Log out" secondary button with 8 dp above and 32 dp below, wired directly to the
 * view model's logout.
 */
package com.obrafen.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MeTabLogoutItem(
    private val model: AppViewModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SecondaryButton(
            "Log out",
            remember(model) { model::logout },
            Modifier.padding(top = 8.dp, bottom = 32.dp),
            color = Lc.danger,
        )
    }
}
