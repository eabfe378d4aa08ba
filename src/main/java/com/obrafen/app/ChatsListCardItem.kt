/*
 * Adds a single full-width card to a lazy list that shows a fixed label and runs the caller's
 * onCloseLocked callback when clicked.
 */
package com.obrafen.app

import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun LazyListScope.chatsListCardItem(onCloseLocked: () -> Unit) {
    item {
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            onClick = onCloseLocked,
        ) {
            Text("Close locked chats")
        }
    }
}
