/*
 * Renders a Cancel button that only sets confirmAll to null, closing the pending confirmation
 * without deleting anything.
 */
package com.obrafen.app

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun chatCancelButton(confirmAll: MutableState<ChatMessage?>) {
    TextButton(onClick = { confirmAll.value = null }) { Text("Cancel") }
}
