package com.obrafen.app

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders one lazy-list row by index. Message rows also record their mid in the shared `known` set
 * during composition.
 */
private class ChatScreenItemContent(
    private val list: List<MessageRow>,
    private val known: HashSet<String>,
    private val firstTs: Long,
    private val myId: Int,
    private val group: GroupUi?,
    private val actions: ChatActions,
    private val actionFor: MutableState<ChatMessage?>,
    private val replyTo: MutableState<ChatMessage?>,
    private val editing: MutableState<ChatMessage?>,
    private val playingMid: String?,
    private val byMid: Map<String, ChatMessage>,
    private val title: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        with(scope) {
                // `index` must be within `list`. Out-of-range values throw.
                val it = list[index]
                when (it) {
                    is MessageRow.Day -> Box(Modifier.animateItem(fadeInSpec = tween(320), fadeOutSpec = null).fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                        Text(it.label, color = Lc.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Lc.raised).padding(horizontal = 14.dp, vertical = 6.dp))
                    }
                    is MessageRow.Album -> {
                        // An album needs at least one message; its first message alone decides the
                        // side and the poster.
                        val mine = it.ms[0].from == myId
                        // Poster's display name for an inbound group album;
                        // "Former member" if they are not in the member names.
                        val posterName = it.ms[0].let { p -> if (group != null && p.from != myId) group.names[p.from] ?: "Former member" else null }
                        // An action on any message in the album makes that message the action
                        // target.
                        Box(Modifier.animateItem(fadeInSpec = tween(320), fadeOutSpec = null), contentAlignment = Alignment.TopStart) { AlbumBubble(it.ms, mine, posterName, actions) { m -> actionFor.value = m } }
                    }
                    is MessageRow.Msg -> {
                        // `known.add` is the first operand of the pop test below, so every mid is
                        // recorded when first composed, even when the timestamp or type rules stop
                        // the pop. Later recompositions never pop it again.
                        val m = it.m
                        // "Bubble arrives" pop only for a mid first seen in this
                        // session and not older than the opening snapshot; own
                        // messages only pop for text and stickers.
                        val bloom = if (known.add(m.mid) && m.ts >= firstTs && (m.from != myId || m.type == "text" || m.type == "sticker")) Modifier.bubbleArrive() else Modifier
                        // Fade in and spring placement; no fade-out, so a removed
                        // row leaves without an exit animation.
                        Box(bloom.animateItem(fadeInSpec = tween(320), placementSpec = spring(stiffness = 400f), fadeOutSpec = null), contentAlignment = Alignment.TopStart) {
                            // Swipe to reply is off for deleted rows, calls, and
                            // groups where we may not post.
                            val canReplyMsg = !m.deleted && m.type != "call" && (group == null || group.canPost)
                            // Keyed on the row, so the callback is rebuilt when the row object
                            // changes. Starting a reply clears `editing`, so reply and edit are
                            // never both set.
                            val enterReply = remember(it) { { replyTo.value = it.m; editing.value = null; Unit } }
                            SwipeToReply(enabled = canReplyMsg, onReply = enterReply) {
                                BubbleRow(it.m, mine = it.m.from == myId, playingMid = playingMid, onAction = actions,
                                    // Inbound group only: the sender's name, or
                                    // "Former member" if not in `names`.
                                    // Outbound/1:1 → null.
                                    peerName = if (group != null && it.m.from != myId) group.names[it.m.from] ?: "Former member" else null,
                                    quotedById = byMid,
                                    anchorName = title,
                                    onActionTarget = { actionFor.value = it.m })
                            }
                        }
                    }
                }
        }
    }
}
