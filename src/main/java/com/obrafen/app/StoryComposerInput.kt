/*
 * Shows a translucent white placeholder only while the text state is empty, then always emits the
 * inner content after it, whatever the text holds.
 */
package com.obrafen.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun StoryComposerInput(
    text: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    if (text.value.isEmpty()) {
        Text(
            "Type something\u2026",
            color = Color(0x99FFFFFF),
            style = MaterialTheme.typography.titleLarge,
        )
    }
    inner()
}
