package com.obrafen.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Message row wrapped for multi-selection; tapping toggles its id in the selection.
internal class SelectableMsgContent(
    private val selecting: Boolean,
    private val r: MessageRow,
    private val selected: MutableState<List<String>>,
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
        // Throws unless r is MessageRow.Msg; selection is keyed by message id.
        val mid = (r as MessageRow.Msg).m.mid
        SelectWrap(
            selecting, selected.value.contains(mid),
            { toggleAll(selected, listOf(mid)) }
        ) {
            // Renders the same bubble as an unselectable row, rebuilt on every composition.
            MsgBubbleContent(
                r, myId, playingMid, actions, byMid, group, title,
                actionFor
            ).invoke()
        }
    }
}
