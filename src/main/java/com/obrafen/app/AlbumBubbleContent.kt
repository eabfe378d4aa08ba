package com.obrafen.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Album row; in groups, messages from others are labelled with the sender's name.
internal class AlbumBubbleContent(
    private val r: MessageRow,
    private val myId: Int,
    private val group: GroupUi?,
    private val actions: ChatActions,
    private val actionFor: MutableState<ChatMessage?>,
) {
    @Composable
    operator fun invoke() {
        // Throws unless r is MessageRow.Album; ms must be non-empty, because ms[0] decides both side and
        // sender label.
        val ms = (r as MessageRow.Album).ms
        AlbumBubble(
            ms, ms[0].from == myId,
            if (group != null && ms[0].from != myId)
                group.names[ms[0].from] ?: "Former member" else null,
            actions,
            { actionFor.value = it })
    }
}
