package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable internal fun ChatRowContent(
    storyState: (Int) -> Int, conversation: Conversation, onStory: (Int) -> Unit,
    previews: Map<Int, ChatMessage>, typing: Set<Int>, myId: Int,
    row: ListRow,
) {
    Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Profile picture ringed when the other user has stories; state 2 gets the neon ring.
        val stories = storyState(conversation.otherUserId)
        if (stories == 0) {
            Avatar(conversation.avatarUrl, conversation.displayName, 44.dp, online = conversation.online)
        } else {
            val ringBrush: Brush = if (stories == 2) Lc.neon else SolidColor(Lc.border)
            Box(
                Modifier.clip(CircleShape).border(2.dp, ringBrush, CircleShape).padding(3.dp)
                    .clip(CircleShape).clickable { onStory(conversation.otherUserId) },
                contentAlignment = Alignment.TopStart,
            ) { Avatar(conversation.avatarUrl, conversation.displayName, 44.dp, online = conversation.online) }
        }
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            RawText(conversation.displayName, color = Lc.fg, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Last-message preview, or a typing indicator while the other user types.
            val liveLast = previews[conversation.id]
            val isTyping = conversation.otherUserId in typing
            RawText(
                when {
                    isTyping -> "typing…"
                    liveLast != null -> (if (liveLast.from == myId) "You: " else "") + liveLast.preview()
                    else -> previewText(conversation)
                },
                color = when {
                    isTyping -> Lc.green
                    conversation.unread > 0 -> Lc.fg
                    else -> DIM
                },
                fontSize = 15.sp,
                fontWeight = if (conversation.unread > 0) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(whenText(conversation.lastCreatedAt), color = DIM, fontSize = 12.sp)
            if (conversation.unread > 0) UnreadBadge(conversation.unread, Modifier.padding(top = 6.dp))
            else if (row.markedUnread) UnreadDot(Modifier.padding(top = 8.dp))
            if (row.pinnedAt > 0) SvgIcon(LcIcons.pin, Modifier.padding(top = 4.dp), size = 13.dp, tint = DIM)
        }
    }
}
