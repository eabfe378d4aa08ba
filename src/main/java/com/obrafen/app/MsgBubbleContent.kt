package com.obrafen.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Single message row with its reply target and, in groups, the sender's name.
internal class MsgBubbleContent(
    private val r: MessageRow,
    private val myId: Int,
    private val playingMid: String?,
    private val actions: ChatActions,
    private val byMid: Map<String, ChatMessage>,
    private val group: GroupUi?,
    private val title: String,
    private val actionFor: MutableState<ChatMessage?>,
) {
    @Composable
    operator fun invoke() {
        // Throws unless r is MessageRow.Msg.
        val m = (r as MessageRow.Msg).m
        // Reply target is null when replyToMid is absent from byMid. Others' messages in groups
        // show "Former member" when their id has no name entry.
        Bubble(
            m, m.from == myId, m.mid == playingMid, actions, myId,
            byMid[m.replyToMid], { actionFor.value = it },
            if (group != null && m.from != myId) group.names[m.from] ?: "Former member" else null,
            group?.names, title
        )
    }
}
