/*
 * Draws the banner shown above the message input for a reply or an edit, taking the message from
 * slot 0 of a shared array and the reply, edit and text states from the caller. The caption and
 * the colour of the side bar depend on whether an edit is active and whether the message's sender
 * equals myId. The close button clears the reply state and, while editing, also the edit state and
 * the input text.
 */
package com.obrafen.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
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
 * Holds state owned by the caller; invoke writes replyTo, editing and text but only reads
 * lastBanner.
 */
internal class ReplyBannerContent(
    private val lastBanner: Array<ChatMessage?>,
    private val myId: Int,
    private val editing: MutableState<ChatMessage?>,
    private val title: String,
    private val replyTo: MutableState<ChatMessage?>,
    private val text: MutableState<String>
) {
  @Composable
  operator fun invoke(scope: AnimatedVisibilityScope) {
    // Only slot 0 of the array is read; when it is null, invoke emits nothing.
    lastBanner[0]?.let {
    var isMine: Boolean
    var bar: Color
    var cap: String
    isMine = it.from == myId
    // The accent colour is used only for someone else's message outside an edit; an edit or the
    // user's own message gets blue.
    bar = if (editing.value == null && !isMine) Lc.accent else Lc.blue
    cap = title
    // The edit check wins, so editing the user's own message shows "Editing message", not "You";
    // title is used only for another sender's message outside an edit.
    if (editing.value != null) cap =
        "Editing message"
    else if (isMine) cap = "You"
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 6.dp,
    top = 6.dp,
    end = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Lc.bubbleTheirs)
            .height(IntrinsicSize.Min),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start) {
      // fillMaxHeight stretches the bar to the text column's height because the Row is sized with
      // IntrinsicSize.Min.
      Box(modifier = Modifier.width(4.dp).fillMaxHeight().background(bar))
      Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp,
    vertical = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = cap,
    color = bar,
    fontSize = 14.sp,
    fontWeight = FontWeight.SemiBold,
    maxLines = 1)
        // Collapses each run of whitespace, newlines included, into one space, so "a\n\n  b"
        // becomes "a b" before the three-line limit applies.
        Text(text = Regex("\\s+").replace(quoteLine(it), " "),
    color = Lc.muted,
    fontSize = 14.sp,
    overflow = TextOverflow.Ellipsis,
    maxLines = 3)
      }
      val ref = quoteThumb(it)
      if (ref != null) QuoteThumb(ref,
    modifier = Modifier.padding(end = 4.dp))
      // Dropping the banner also cancels an edit in progress and clears the input.
      val onClose = remember<() -> Unit> {
        {
          replyTo.value = null
          // Text is cleared only when an edit was active, so a draft typed while replying survives
          // closing the banner.
          if (editing.value != null) {
            editing.value = null
            text.value = ""
          }
        }
      }
      IconCircle(icon = LcIcons.close,
    onClick = onClose,
    size = 32.dp,
    iconSize = 14.dp,
    background = Color.Transparent,
    tint = Lc.muted)
    }
    }
  }
}
