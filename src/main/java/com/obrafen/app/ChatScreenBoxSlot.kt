/*
 * Wraps a text field's inner content in a rounded, padded container and shows a muted placeholder
 * under it while the shared text state is empty. The instance is called like a composable
 * function, taking the field's inner content lambda.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Decoration of the message field: a rounded pill with a placeholder while the text is empty. */
internal class ChatScreenBoxSlot(
    private val text: MutableState<String>,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Lc.raised)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Reading text.value here subscribes this composable to the state, so the placeholder
            // appears or disappears as soon as the text is cleared or typed into.
            if (text.value.isEmpty()) {
                Text("Message", color = Lc.muted, fontSize = 16.sp)
            }
            // The field itself is drawn on top of the pill.
            inner()
        }
    }
}
