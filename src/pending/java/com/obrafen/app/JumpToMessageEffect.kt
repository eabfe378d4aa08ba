/*
 * Scrolls the list to the row holding the message with the given id, checking every message in
 * album rows too, then reports the jump.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyListState

suspend fun jumpToMessageEffect(
    jumpTo: String?,
    list: List<MessageRow>,
    state: LazyListState,
    onJumped: () -> Unit,
) {
    if (jumpTo != null) {
        val i =
            list.indexOfFirst { r ->
                when (r) {
                    is MessageRow.Msg -> r.m.mid == jumpTo
                    is MessageRow.Album -> r.ms.any { it.mid == jumpTo }
                    else -> false
                }
            }
        // An id found in no row scrolls nowhere and skips onJumped.
        if (i >= 0) {
            state.scrollToItem(i)
            onJumped()
        }
    }
}
