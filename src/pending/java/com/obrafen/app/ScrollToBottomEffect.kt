/*
 * Scrolls at once to item 0 whenever there are messages and no jump target is pending.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToBottomEffect(
    messages: List<ChatMessage>,
    jumpTo: String?,
    state: LazyListState,
) {
    if (messages.isNotEmpty() && jumpTo == null) {
        state.scrollToItem(0)
    }
}
