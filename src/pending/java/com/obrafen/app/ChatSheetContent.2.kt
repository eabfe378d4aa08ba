package com.obrafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bottom sheet for a long-press: reactions row + actions.
@Composable
private fun ColumnScope.ChatSheetContent(
    m: ChatMessage,
    actions: ChatActions,
    messages: List<ChatMessage>,
    canEdit: Boolean,
    mine: Boolean,
    actionFor: MutableState<ChatMessage?>,
    replyTo: MutableState<ChatMessage?>,
    editing: MutableState<ChatMessage?>,
    selected: MutableState<List<String>>,
    text: MutableState<String>,
    confirmAll: MutableState<ChatMessage?>
) {
    // Emoji reaction row with a staggered bubble-up entrance.
    if (!m.deleted && m.serverId != null) {
        // Reactions, Reply and Forward need a message the server knows (a serverId) that is not
        // deleted.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // The entrance delay grows by 30 per emoji: the first starts at 0 and the fifth at 4 *
            // 30 = 120, so the row ripples in from the left.
            REACTIONS.forEachIndexed { idx, e ->
                Text(
                    e,
                    fontSize = 28.sp,
                    modifier = Modifier
                        .appearUp(idx * 30, 12f)
                        .lcClickable(pressedScale = 0.8f) {
                            actionFor.value = null
                            actions.onReact(m, e)
                        }
                        .padding(8.dp)
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Lc.divider))
        SheetItem(LcIcons.reply, "Reply", {
            // Reply cancels any edit in progress, and Edit clears the reply, so the two never
            // apply at once.
            actionFor.value = null; replyTo.value = m; editing.value = null
        })
        if (!m.viewOnce) {
            SheetItem(LcIcons.forward, "Forward", {
                // The basket is emptied before forwarding, so picks from an earlier forward don't
                // carry over into this one.
                actionFor.value = null; ForwardBasket.items = emptyList(); actions.onForward(m)
            })
        }
    }
    if (!m.deleted && m.type != "system") {
        SheetItem(
            if (m.starred) LcIcons.starFilled else LcIcons.star,
            if (m.starred) "Unstar" else "Star",
            { actionFor.value = null; actions.onStar(m) },
            tint = if (m.starred) Color(0xFFFBBF24) else Lc.fg
        )
    }
    if (!m.deleted && m.text.isNotBlank() && m.type != "sticker") {
        SheetItem(LcIcons.copy, "Copy", { actionFor.value = null; actions.onCopy(m) })
    }
    // Album selection also requires the same sender, so another sender's items sharing the album
    // value are never picked up.
    SheetItem(LcIcons.plus, "Select", {
        actionFor.value = null
        // A tap on an album item selects its whole album; otherwise just this one.
        selected.value = messages
            .filter { it.mid == m.mid || (m.album != null && it.album == m.album && it.from == m.from) }
            .map { it.mid }
    })
    if (canEdit) {
        SheetItem(LcIcons.edit, "Edit", {
            actionFor.value = null; editing.value = m; replyTo.value = null; text.value = m.text
        })
    }
    SheetItem(LcIcons.trash, "Delete for me", { actionFor.value = null; actions.onDeleteForMe(m) })
    if (mine && !m.deleted) {
        // This only sets confirmAll, so deleting for everyone always waits for a confirmation
        // step.
        SheetItem(LcIcons.trash, "Delete for everyone", { actionFor.value = null; confirmAll.value = m }, tint = Lc.danger)
    }
}
