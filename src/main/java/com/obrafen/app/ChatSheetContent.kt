/*
 * Renders the body of a contact-sharing sheet inside the caller's column: a bold heading, then a
 * height-capped scrolling list of friends whose display name differs from the chat title. Tapping
 * a row sets the dismiss flag to false, builds a contact payload and sends it with the pending
 * reply's message id, then clears the reply target.
 */
package com.obrafen.app

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Share-a-contact sheet: lists the friends other than the chat partner. */
@Composable
internal fun ColumnScope.ChatSheetContent(
    friends: List<Friend>,
    actions: ChatActions,
    title: String,
    onDismiss: MutableState<Boolean>,
    replyTo: MutableState<ChatMessage?>,
) {
    Text(
        "Share a contact",
        color = Lc.fg,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp),
    )
    // Matching is by display name only, so every friend whose display name equals the title is
    // dropped, not just the partner.
    val others = friends.filterNot { it.displayName == title }
    // With no matches the notice shows and the list below still composes, but with zero items.
    if (others.isEmpty()) {
        Text(
            "You have no other friends to share yet.",
            color = Lc.muted,
            modifier = Modifier.padding(22.dp),
        )
    }
    // The list stops growing at 360 dp and scrolls beyond that.
    LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
        items(others.size) { i ->
            val f = others[i]
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        onDismiss.value = false
                        // When onSendExtra is null, the fallback lambda ignores its last two
                        // arguments, so only the fallback text and reply id reach onSend and the
                        // contact kind is lost.
                        val kind = Rich.contact(f.username, f.displayName)
                        (actions.onSendExtra
                            ?: { t, mid, _, _ -> actions.onSend(t, mid) })(
                            Rich.fallbackText(kind),
                            replyTo.value?.mid,
                            kind,
                            null,
                        )
                        // Cleared only after the send call, which has already read the reply's
                        // message id.
                        replyTo.value = null
                    }
                    .padding(horizontal = 22.dp, vertical = 10.dp),
            ) {
                Avatar(f.avatarUrl, f.displayName, 36.dp)
                Column(modifier = Modifier.padding(start = 12.dp)) {
                    Text(f.displayName, color = Lc.fg, fontSize = 15.sp)
                    Text("@${f.username}", color = Lc.muted, fontSize = 12.sp)
                }
            }
        }
    }
}
