/*
 * Confirms "delete for everyone" by closing the dialog state and then forwarding the message to
 * onDeleteForAll.
 */
package com.obrafen.app

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Confirm button of the "delete for everyone" dialog.
@Composable
fun DeleteForAllButton(actions: ChatActions, m: ChatMessage, confirmAll: MutableState<ChatMessage?>) {
  // Clearing confirmAll first dismisses the dialog.
  TextButton(onClick = { confirmAll.value = null; actions.onDeleteForAll(m) }) { Text("Delete for everyone") }
}
