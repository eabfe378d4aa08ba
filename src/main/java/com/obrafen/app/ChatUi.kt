/*
 * Draws one chat's messages: outgoing uploads with progress, retry and cancel, ordinary bubbles,
 * two-column albums, decrypted thumbnails, and wrappers for selection and swipe-to-reply.
 * Selection is one `MutableState` list of message ids, shared by the caller, `SelectWrap` and
 * `toggleAll`. Bubbles never open the message sheet themselves. A long press hands the message to
 * `onActionTarget`, and taps on voice or media go out through `ChatActions`. `MessageContent` and
 * `AlbumContent` build a composable lambda and run it on the spot, so they render in place like
 * any other composable.
 */
package com.obrafen.app

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** The quick reactions at the top of the message sheet. */
val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/** A photo, video or file on its way out, shown as a "sending…" bubble until it is delivered. */
class PendingSend(
    val key: String, val convId: Int, val kind: String, val label: String, val thumb: Bitmap?,
    val caption: String, val progress: Float, val size: String? = null, val failed: Boolean = false,
)

/**
 * An outgoing send is always aligned to the end. Both buttons pass back only `p.key`, so the
 * caller must find the pending entry by that key.
 */
@Composable
fun PendingBubble(p: PendingSend, onCancel: (String) -> Unit, onRetry: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp), horizontalArrangement = Arrangement.End) {
        Column(Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(18.dp)).background(Lc.accent.copy(alpha = 0.6f)).padding(10.dp)) {
            // The bitmap is converted to an `ImageBitmap` once per `Bitmap` instance, not on every
            // recomposition.
            p.thumb?.let { Image(remember(it) { it.asImageBitmap() }, null, Modifier.size(160.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop) }
            // The size is added after a separator only when known, e.g. "photo.jpg  ·  2 MB". When
            // `size` is null the label stands alone.
            RawText(p.label + (p.size?.let { "  ·  $it" } ?: ""), color = Lc.onAccent, fontSize = 14.sp)
            if (p.caption.isNotBlank()) RawText(p.caption, color = Lc.onAccent, fontSize = 15.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The else branch holds the whole concatenation, so a failed send shows only "Not
                // sent". Otherwise `progress` is a 0–1 fraction, truncated to a whole percent:
                // 0.456 gives "Sending… 45%".
                Text(if (p.failed) I18n.tr("Not sent") else I18n.tr("Sending…") + " ${(p.progress * 100).toInt()}%", color = Lc.onAccent, fontSize = 12.sp)
                // Retry is offered only after a failure, while Cancel is always shown.
                if (p.failed) TextButton({ onRetry(p.key) }) { Text(I18n.tr("Retry"), color = Lc.onAccent) }
                TextButton({ onCancel(p.key) }) { Text(I18n.tr("Cancel"), color = Lc.onAccent) }
            }
        }
    }
}

/** In selection mode a row toggles with a tap and shows a tick circle. */
@Composable
fun SelectWrap(selecting: Boolean, selected: Boolean, onToggle: () -> Unit, content: @Composable () -> Unit) {
    // Outside selection mode the content is drawn bare, with no click handler added, so its own
    // taps and long presses keep working.
    if (!selecting) { content(); return }
    // The whole row's tap toggles selection and takes the place of the content's own click.
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.padding(start = 12.dp).size(22.dp).clip(CircleShape)
                .background(if (selected) Lc.accent else Lc.raised).border(1.5.dp, Lc.border, CircleShape),
            contentAlignment = Alignment.Center,
        ) { if (selected) SvgIcon(LcIcons.check, size = 14.dp, tint = Lc.onAccent) }
        // The weight gives the content the remaining width after the 22 dp tick circle.
        Box(Modifier.weight(1f)) { content() }
    }
}

/** Selects all of [mids], or clears them when all are already selected. */
fun toggleAll(selected: MutableState<List<String>>, mids: List<String>) {
    // With `selected` = [a] and `mids` = [a, b], not all are in, so the result is [a, a,
    // b].distinct() = [a, b]. Calling again removes both, giving []. With an empty `mids`, `all`
    // is true and an empty set is subtracted, so the selection stays the same.
    selected.value = if (mids.all { it in selected.value }) selected.value - mids.toSet() else (selected.value + mids).distinct()
}

/** The pop of a bubble that has just arrived. */
fun Modifier.bubbleArrive(): Modifier = composed {
    // Each bubble using the modifier keeps its own animation, starting at 80% scale.
    val pop = remember { Animatable(0.8f) }
    // The `Unit` key runs the pop once, when the modifier enters composition, not on later
    // recompositions.
    LaunchedEffect(Unit) { animateBubblePop(pop) }
    // The scale is read inside the `graphicsLayer` block, so each animation frame only updates the
    // layer and does not recompose the bubble.
    graphicsLayer { scaleX = pop.value; scaleY = pop.value }
}

/**
 * The extension and this function would compile to the same JVM signature (a `Modifier` in, a
 * `Modifier` out), so this one gets a distinct JVM name.
 */
@JvmName("bubbleArriveOn")
fun bubbleArrive(modifier: Modifier): Modifier = modifier.bubbleArrive()

/** Dragging a bubble to the right, past a threshold, starts a reply to it. */
@Composable
fun SwipeToReply(enabled: Boolean, onReply: () -> Unit, content: @Composable () -> Unit) {
    // When disabled, the content is drawn with no offset and no gesture handling.
    if (!enabled) { content(); return }
    // `dragging`, `fired` and `raw` survive recomposition and are shared with the gesture
    // detector, which updates them as the drag goes on.
    val dragging = remember { mutableStateOf(false) }
    val fired = remember { mutableStateOf(false) }
    // `raw` is the horizontal shift in pixels. It is read inside the `offset` lambda, so moving
    // the bubble needs no recomposition.
    val raw = remember { mutableStateOf(0f) }
    // The haptic handle is read here, during composition, and passed into the pointer coroutine.
    val haptic: HapticFeedback = LocalHapticFeedback.current
    // `pointerInput` is keyed on `onReply`, so a new callback restarts the detector and it never
    // calls a stale one.
    Box(
        Modifier.offset { IntOffset(raw.value.roundToInt(), 0) }
            .pointerInput(onReply) { detectSwipeToReply(dragging, fired, raw, 220f, 140f, haptic, onReply) },
    ) { content() }
}

/**
 * A null title becomes an empty string before the content lambda is built and invoked.
 */
@Composable
fun MessageContent(
    selecting: Boolean, row: MessageRow, selected: MutableState<List<String>>, myId: Int, playingMid: String?,
    actions: ChatActions, byMid: Map<String, ChatMessage>, group: GroupUi?, title: String?, actionFor: MutableState<ChatMessage?>,
) = SelectableMsgContent(selecting, row, selected, myId, playingMid, actions, byMid, group, title ?: "", actionFor)()

/**
 * Builds the album's content lambda and invokes it at once.
 */
@Composable
fun AlbumContent(row: MessageRow.Album, myId: Int, group: GroupUi?, actions: ChatActions, actionFor: MutableState<ChatMessage?>) =
    AlbumBubbleContent(row, myId, group, actions, actionFor)()

/** Photos and videos sent together: their thumbnails in a grid of two. */
@Composable
fun AlbumBubble(ms: List<ChatMessage>, mine: Boolean, posterName: String?, actions: ChatActions, onActionTarget: (ChatMessage) -> Unit) {
    // Own albums sit at the end in accent colour, others at the start.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Column(Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(18.dp)).background(if (mine) Lc.accent else Lc.raised).padding(4.dp)) {
            // The sender's name header appears only when `posterName` is given.
            posterName?.let { RawText(it, Modifier.padding(6.dp), color = Lc.blue, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            // Thumbnails go two per row. Five items make rows of 2, 2 and 1, and the last row
            // holds a single cell.
            ms.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(2.dp)) {
                    pair.forEach { m ->
                        Box(Modifier.size(130.dp).clip(RoundedCornerShape(12.dp)).combinedClickable(onClick = { actions.onOpenMedia(m) }, onLongClick = { onActionTarget(m) })) {
                            // A message without media leaves its 130 dp cell empty.
                            m.media?.let { SealedThumb(it, Modifier.size(130.dp)) }
                        }
                    }
                }
            }
        }
    }
}

/** The decrypted thumbnail of a photo or video, blank until it has loaded. */
@Composable
fun SealedThumb(media: MediaRef, modifier: Modifier = Modifier) {
    // The state is keyed on `media.url`, so a different media reference starts blank again instead
    // of showing the old picture.
    val bmp = remember(media.url) { mutableStateOf<ImageBitmap?>(null) }
    // The loader fills `bmp` itself. `runCatching` swallows a failed load, and the cell then stays
    // as the blank placeholder.
    LaunchedEffect(media.url) { runCatching { loadSealedThumbBitmap(media, bmp) } }
    val b = bmp.value
    // The placeholder box has the same modifier as the image, so the layout does not jump when the
    // bitmap arrives.
    if (b == null) Box(modifier.background(Lc.surface)) else Image(b, null, modifier, contentScale = ContentScale.Crop)
}

/** One message: a quote of what it answers, the text or what it carries, the time and its ticks, and reactions.
 *  A long press asks for the message sheet; a tap on media opens it. */
@Composable
fun Bubble(
    m: ChatMessage, mine: Boolean, playing: Boolean, actions: ChatActions, myId: Int, quoted: ChatMessage?,
    onActionTarget: (ChatMessage) -> Unit, peerName: String?, names: Map<Int, String>?, title: String?,
) {
    // System messages skip the bubble entirely and render as one line. The name comes from `names`
    // by sender, then `title`, then an empty string.
    if (m.type == "system") {
        SystemLine(m, myId, names?.get(m.from) ?: title ?: "")
        return
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Column(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(18.dp)).background(if (mine) Lc.accent else Lc.raised)
                .combinedClickable(onClick = { if (m.type == "voice") actions.onPlayVoice(m) else if (m.media != null) actions.onOpenMedia(m) }, onLongClick = { onActionTarget(m) })
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // The text colour follows the bubble background, so mine uses `Lc.onAccent` on the
            // accent fill.
            val fg = if (mine) Lc.onAccent else Lc.fg
            peerName?.let { RawText(it, color = Lc.blue, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            quoted?.let { q ->
                Column(Modifier.padding(bottom = 4.dp).clip(RoundedCornerShape(10.dp)).background(Lc.bg.copy(alpha = 0.25f)).padding(8.dp)) {
                    // The quoted author is "You" for my own messages. Otherwise it is the name
                    // from `names`, then `title`, then an empty string.
                    RawText(if (q.from == myId) I18n.tr("You") else names?.get(q.from) ?: title ?: "", color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    RawText(q.preview(), color = fg.copy(alpha = 0.8f), fontSize = 13.sp, maxLines = 2)
                }
            }
            if (m.forwarded) Text(I18n.tr("Forwarded"), color = fg.copy(alpha = 0.7f), fontSize = 12.sp, fontStyle = FontStyle.Italic)
            // Branch order matters: a deleted message shows the deleted line even if it was rich
            // or media, and rich content wins over the type checks.
            when {
                m.deleted -> Text(I18n.tr("This message was deleted"), color = fg.copy(alpha = 0.7f), fontSize = 15.sp, fontStyle = FontStyle.Italic)
                m.rich != null -> RichCard(m, mine, myId, { actions.onVote(m, it) }, actions.onMessagePerson)
                m.type == "text" -> {
                    RawText(m.text, color = fg, fontSize = 16.sp)
                    m.linkPreview?.let { LinkPreviewCard(it, mine) }
                }
                // For stickers, `m.text` is the sticker reference. It is resolved through
                // `Stickers` and also serves as the content description.
                m.type == "sticker" -> StickerImage(Stickers.of(m.text), 120.dp, Modifier.semantics { contentDescription = m.text })
                else -> {
                    // A thumbnail appears only when the media has a `thumbUrl`. Files without one
                    // show just their preview text.
                    m.media?.takeIf { it.thumbUrl != null }?.let { SealedThumb(it, Modifier.size(200.dp).clip(RoundedCornerShape(12.dp))) }
                    // Only a voice message that is currently playing gets the ▶ prefix.
                    RawText(if (m.type == "voice" && playing) "▶ " + m.preview() else m.preview(), color = fg, fontSize = 15.sp)
                }
            }
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                if (m.starred) Text("★ ", color = fg.copy(alpha = 0.7f), fontSize = 11.sp)
                // The "edited" mark is hidden once a message is deleted.
                if (m.edited && !m.deleted) Text(I18n.tr("edited") + "  ", color = fg.copy(alpha = 0.7f), fontSize = 11.sp)
                Text(whenMs(m.ts), color = fg.copy(alpha = 0.7f), fontSize = 11.sp)
                // Ticks appear only on my own messages, and "read" turns them green.
                if (mine) Text(" " + ticks(m.status), color = if (m.status == "read") Lc.green else fg.copy(alpha = 0.7f), fontSize = 11.sp)
            }
        }
    }
    // Reactions sit in their own row below the bubble, on the same side.
    if (m.reactions.isNotEmpty()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
            // Counts are per emoji across all reactors. {1:👍, 2:👍, 3:❤️} becomes "👍2 ❤️", since a
            // count of one shows the bare emoji.
            val counts = m.reactions.values.groupingBy { it }.eachCount()
            Text(counts.entries.joinToString(" ") { (e, n) -> if (n > 1) "$e$n" else e },
                Modifier.clip(RoundedCornerShape(10.dp)).background(Lc.surface).padding(horizontal = 6.dp, vertical = 2.dp), fontSize = 14.sp)
        }
    }
}

/** ✓ sent, ✓✓ delivered or read, ! failed, … still sending. */
private fun ticks(status: String): String = when (status) {
    "sending", "queued" -> "…"
    "failed" -> "!"
    "delivered", "read" -> "✓✓"
    else -> "✓"
}

/** HH:mm of a moment. */
fun clock(ts: Long): String = whenMs(ts)
