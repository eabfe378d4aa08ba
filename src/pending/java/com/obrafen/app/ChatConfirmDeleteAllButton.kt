/*
 * Private confirm button that deletes one message for everyone. Its click first clears confirmAll
 * to close the prompt, then calls actions.onDeleteForAll with m.
 */
package com.obrafen.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun chatConfirmDeleteAllButton(
    actions: ChatActions,
    m: ChatMessage,
    confirmAll: MutableState<ChatMessage?>,
) {
    TextButton(onClick = { confirmAll.value = null; actions.onDeleteForAll(m) }) {
        // The icon and the label both use the theme's error colour, marking the action as
        // destructive.
        LcIcon(LcIcons.Trash, size = 14.dp, tint = MaterialTheme.colorScheme.error)
        Spacer(Modifier.width(6.dp)); Text("Delete for everyone", color = MaterialTheme.colorScheme.error)
    }
}
