package com.obrafen.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Adds one unkeyed list item; tapping its card runs onCloseLocked.
 */
internal fun LazyListScope.chatsListCardItem(onCloseLocked: () -> Unit) {
    item {
        Card(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            onCloseLocked,
        ) {
            Text("Close locked chats")
        }
    }
}
