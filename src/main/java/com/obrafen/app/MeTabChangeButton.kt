/*
 * Renders a pill labelled Change; tapping it sets the shared dialog state to the string "lock".
 */
package com.obrafen.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MeTabChangeButton(
    private val dialog: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        SmallPill("Change") { dialog.value = "lock" }
    }
}
