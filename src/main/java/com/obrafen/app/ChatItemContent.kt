/*
 * Renders one row of a chat list, chosen by index from a prepared list of day labels, pending
 * sends, albums and single messages. Each row kind gets its own wrapper. Pending rows play the
 * arrival animation every time. Albums and messages can be selected. Messages also support
 * swipe-to-reply. The shared selection, action, reply and edit states are written directly by the
 * row callbacks.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The known set is mutated while rows compose, so it records which message ids have already been
 * shown.
 */
internal class ChatItemContent(
    private val list: List<MessageRow>,
    private val known: HashSet<String>,
    private val firstTs: Long,
    private val myId: Int,
    private val actions: ChatActions,
    private val selecting: Boolean,
    private val selected: MutableState<List<String>>,
    private val group: GroupUi?,
    private val actionFor: MutableState<ChatMessage?>,
    private val replyTo: MutableState<ChatMessage?>,
    private val editing: MutableState<ChatMessage?>,
    private val playingMid: String?,
    private val byMid: Map<String, ChatMessage>,
    private val title: String?,
) {
    @Composable
    operator fun invoke(items: LazyItemScope, index: Int) {
        // fadeOutSpec null turns off the fade when a row leaves the list, while new rows still
        // fade in over 320 ms.
        when (val row = list[index]) {
            is MessageRow.Day -> Box(
                with(items) { Modifier.animateItem(fadeInSpec = tween(320), fadeOutSpec = null) }
                    .fillMaxWidth().padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    row.label,
                    Modifier.clip(RoundedCornerShape(12.dp)).background(Lc.raised)
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    color = Lc.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            is MessageRow.Pend -> Box(bubbleArrive(Modifier), contentAlignment = Alignment.TopStart) {
                PendingBubble(row.p, actions.onCancelSend, actions.onRetrySend)
            }
            is MessageRow.Album -> Box(
                with(items) { Modifier.animateItem(fadeInSpec = tween(320), fadeOutSpec = null) },
                contentAlignment = Alignment.TopStart,
            ) {
                // An album counts as selected when any one of its messages is selected.
                val isSel = row.ms.any { it.mid in selected.value }
                // A tap hands every message id in the album to toggleAll, so the album is toggled
                // as a group.
                SelectWrap(selecting, isSel, { toggleAll(selected, row.ms.map { it.mid }) }) {
                    AlbumContent(row, myId, group, actions, actionFor)
                }
            }
            is MessageRow.Msg -> {
                val msg = row.m
                // known.add runs first and always records the id, even for old messages. A message
                // with ts below firstTs, or any repeat composition of the same id, is never fresh.
                // For example, id "a" from another user with ts at or after firstTs is fresh only
                // on its first composition.
                val fresh = known.add(msg.mid) && msg.ts >= firstTs &&
                    (msg.from != myId || msg.type == "text" || msg.type == "sticker")
                // The arrival effect is chained before animateItem, so it only applies to fresh
                // rows.
                val lead = if (fresh) bubbleArrive(Modifier) else Modifier
                Box(
                    with(items) {
                        lead.animateItem(
                            fadeInSpec = tween(320),
                            placementSpec = spring(stiffness = 400f),
                            fadeOutSpec = null,
                        )
                    },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Starting a reply clears any message being edited, so reply and edit are
                    // never active together.
                    SwipeToReply(enabled = !msg.deleted && msg.type != "call" && (group == null || group.canPost), onReply = { replyTo.value = msg; editing.value = null }) {
                        MessageContent(selecting, row, selected, myId, playingMid, actions, byMid, group, title, actionFor)
                    }
                }
            }
        }
    }
}
