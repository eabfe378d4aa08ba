/*
 * Builds the action sheet for one chat message, choosing which entries appear from the message's
 * flags, whether a group is given, and the caller's edit and ownership flags. Every entry first
 * resets actionFor to null, then either calls a ChatActions callback or writes into shared state
 * (replyTo, editing, text, confirmAll, selected) that the enclosing screen reads. "Delete for
 * everyone" only sets confirmAll, so the actual deletion waits for a separate confirmation.
 */
package com.obrafen.app

import androidx.compose.material3.Text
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

// Content of the per-message action sheet: reactions row followed by the message actions.
@Composable
fun ColumnScope.ChatMessageSheet(m: ChatMessage, g: GroupUi?, actions: ChatActions, canEdit: Boolean, mine: Boolean,
                     actionFor: MutableState<ChatMessage?>, replyTo: MutableState<ChatMessage?>,
                     editing: MutableState<ChatMessage?>, text: MutableState<String>,
                     confirmAll: MutableState<ChatMessage?>,
                     messages: List<ChatMessage> = emptyList(), selected: MutableState<List<String>>? = null) {
    // Reactions, Reply and Forward need a message that is not deleted and already has a server id.
    if (!m.deleted && m.serverId != null) {
      Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
        // Each emoji's appearUp value grows by 30 per position, so the emojis get 0, 30, 60 and so
        // on.
        REACTIONS.forEachIndexed { i, emo -> Text(emo, Modifier.appearUp(i * 30, 12f).lcClickable(scale = 0.8f) { actionFor.value = null; actions.onReact(m, emo) }.padding(8.dp), fontSize = 28.sp) }
      }
      Box(Modifier.fillMaxWidth().height(1.dp).background(Lc.divider))
      // Clearing editing here, and replyTo in Edit, keeps reply and edit from being active
      // together.
      SheetItem(LcIcons.reply, "Reply", { actionFor.value = null; replyTo.value = m; editing.value = null })
      // The forward basket is emptied before onForward.
      if (!m.viewOnce && g == null) SheetItem(LcIcons.forward, "Forward", { actionFor.value = null; ForwardBasket.items = emptyList(); actions.onForward(m) })
    }
    if (!m.deleted && m.type != "system") SheetItem(if (m.starred) LcIcons.starFilled else LcIcons.star, if (m.starred) "Unstar" else "Star", { actionFor.value = null; actions.onStar(m) }, if (m.starred) Color(0xFFFBBF24) else Lc.fg)
    if (!m.deleted && m.text.isNotBlank() && m.type != "sticker") SheetItem(LcIcons.copy, "Copy", { actionFor.value = null; actions.onCopy(m) })
    // A tap on an album item selects its whole album (same sender); otherwise just this one.
    if (selected != null) SheetItem(LcIcons.plus, "Select", {
        actionFor.value = null
        // For example, if m has album "a" and sender "x", the result holds m plus every listed
        // message with album "a" from "x". With the default empty messages list, the result is
        // empty.
        selected.value = messages.filter { it.mid == m.mid || (m.album != null && it.album == m.album && it.from == m.from) }.map { it.mid }
    })
    if (canEdit) SheetItem(LcIcons.edit, "Edit", { actionFor.value = null; editing.value = m; replyTo.value = null; text.value = m.text })
    // Offered for every message, including deleted ones.
    SheetItem(LcIcons.trash, "Delete for me", { actionFor.value = null; actions.onDeleteForMe(m) })
    if (mine && !m.deleted) SheetItem(LcIcons.trash, "Delete for everyone", { actionFor.value = null; confirmAll.value = m }, Lc.danger)
}
