/*
 * Draws the banner above the chat input for the message being replied to or edited. It shows a
 * coloured stripe, a header, a one-line quote of the message, an optional thumbnail and a close
 * button. The message comes from slot 0 of lastBanner. The editing, replyTo and text states are
 * shared with the caller: the banner reads editing to choose its look, and the close button writes
 * all three.
 */
package com.obrafen.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only index 0 of lastBanner is read. myId is compared against the message's sender to decide
 * whether the quoted message is the user's own.
 */
internal class ChatBannerContent(
    private val lastBanner: Array<ChatMessage?>,
    private val myId: Int,
    private val editing: MutableState<ChatMessage?>,
    private val title: String,
    private val replyTo: MutableState<ChatMessage?>,
    private val text: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
    ) {
        // When slot 0 is null, nothing is drawn, so the caller controls visibility by filling or
        // clearing that slot.
        val shown = lastBanner[0] ?: return
        val mine = shown.from == myId
        val ed = editing.value
        // Editing takes precedence over the sender. Editing any message gives blue, replying to
        // one's own message gives blue, and only replying to someone else's message gives
        // Lc.accent.
        val accent = if (ed != null) Lc.blue else if (mine) Lc.blue else Lc.accent
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Lc.bubbleTheirs)
                .border(1.dp, Lc.bubbleTheirsEdge, RoundedCornerShape(14.dp))
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // fillMaxHeight works here because the row's height is IntrinsicSize.Min, so the
            // stripe matches the tallest child rather than expanding without limit.
            Box(modifier = Modifier.width(4.dp).fillMaxHeight().background(accent))
            // weight(1f) gives the text the width left over after the stripe, thumbnail and
            // button, so a long quote is cut with an ellipsis instead of pushing the button off
            // the row.
            Column(
                modifier = Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The header follows the same precedence as the accent: "Editing message", then
                // "You", then the chat title.
                Text(
                    text = if (ed != null) "Editing message" else if (mine) "You" else title,
                    fontSize = 12.sp,
                    color = accent,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                Text(
                    text = quoteLine(shown),
                    fontSize = 13.sp,
                    color = Lc.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The thumbnail is added only when quoteThumb returns non-null for the message.
            quoteThumb(shown)?.let { th ->
                QuoteThumb(th, Modifier.padding(end = 4.dp))
            }
            IconCircle(
                icon = LcIcons.close,
                // Closing drops the reply target; an edit in progress is cancelled and its text cleared.
                onClick = remember {
                    {
                        // The reply target is always cleared, but text is emptied only when an
                        // edit is cancelled, so a draft typed while replying survives closing.
                        replyTo.value = null
                        if (editing.value != null) {
                            editing.value = null
                            text.value = ""
                        }
                    }
                },
                size = 36.dp,
                iconSize = 14.dp,
                background = Color.Transparent,
                tint = Lc.muted,
            )
        }
    }
}
