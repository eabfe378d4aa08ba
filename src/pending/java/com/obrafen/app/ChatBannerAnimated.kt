/*
 * Draws the banner above the composer that shows the message being replied to or edited, and is
 * invoked with an AnimatedVisibilityScope. Only the first slot of messages is read. The shared
 * editing state and the sender of that message decide the bar colour and the heading. The close
 * button writes back to the shared replyTo, editing and text states.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The MutableState fields are shared with the caller, so writes from the close button show up
 * outside this banner.
 */
internal class ChatBannerAnimated(
    private val messages: Array<ChatMessage?>,
    private val myId: Int,
    private val editing: MutableState<ChatMessage?>,
    private val title: String,
    private val replyTo: MutableState<ChatMessage?>,
    private val text: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // An empty first slot draws nothing, even if later slots hold messages.
        val r = messages[0] ?: return
        // they is true when the quoted message came from myId, and the heading then reads "You".
        val they = r.from == myId
        // Editing, or a message from myId, gets blue; any other reply gets the accent colour.
        val barColor = if (editing.value != null || they) Lc.blue else Lc.accent
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(14.dp)).background(Lc.bubbleTheirs)
                .border(1.dp, Lc.bubbleTheirsEdge, RoundedCornerShape(14.dp))
                .height(IntrinsicSize.Min), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Row's IntrinsicSize.Min height lets this bar stretch to the text column's
            // height.
            Box(
                Modifier.width(4.dp).fillMaxHeight().background(barColor),
            )
            Column(
                Modifier.weight(1f)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    when {
                        // Editing is checked first, so it overrides the sender label.
                        editing.value != null -> "Editing message"
                        they -> "You"
                        else -> title
                    },
                    color = barColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                Text(r.quoteLine(), color = Lc.muted, fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 3)
            }
            // The thumbnail appears only when quoteThumb returns non-null.
            r.quoteThumb()?.also { QuoteThumb(it, Modifier.padding(end = 4.dp)) }
            IconCircle(LcIcons.close, {
                replyTo.value = null
                // Closing a reply only clears replyTo; closing an edit also clears editing and
                // empties the draft.
                if (editing.value != null) {
                    editing.value = null
                    text.value = ""
                }
            }, Modifier, 36.dp, 14.dp, Color.Transparent, Lc.muted)
        }
    }
}
