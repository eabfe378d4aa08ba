/*
 * Adds one clickable card per call-log entry to a lazy list, showing the conversation's avatar and
 * name, a direction arrow with the call text and time, and a call-back button. Tapping the card
 * opens the chat through the view model. Tapping the button first goes through the view model's
 * permission gate, then calls back with the same media type. Missed, video and direction are all
 * worked out from the entry here, not stored on it.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun LazyListScope.callsTabItemContent(entries: List<AppViewModel.CallLogEntry>, vm: AppViewModel) {
    items(entries) { entry ->
        val missed = entry.m.text.contains("Missed", ignoreCase = true)
        val video = entry.m.text.contains("video", ignoreCase = true)
        val me = vm.me
        // With no current user, every entry is treated as incoming.
        val outgoing = me != null && entry.m.from == me.id
        // Keyed on vm and entry, so the same click lambda is reused across recompositions until
        // either one changes.
        FlatCard(Modifier.fillMaxWidth(), remember(vm, entry) { { vm.openChat(entry.conv) } }) {
            Row(
                Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(entry.conv.avatarUrl, entry.conv.displayName, 44.dp)
                Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                    RawText(
                        entry.conv.displayName,
                        color = if (missed) Lc.danger else Lc.fg,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The arrow points up-right for outgoing calls and down-left for incoming
                    // ones.
                    val arrow = if (outgoing) "\u2197 " else "\u2199 "
                    // Drop everything before the first letter of the message text.
                    val label = entry.m.text.dropWhile { !it.isLetter() }
                    Text(
                        arrow + label + "  \u00b7  " + whenMs(entry.m.ts),
                        color = if (missed) Lc.danger else DIM,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                IconCircle(
                    if (video) LcIcons.video else LcIcons.phone,
                    remember(vm, entry, video) { { vm.startCallWhenAllowed(video) { vm.callBack(entry.conv, video) } } },
                    Modifier,
                    40.dp,
                    20.dp,
                    Color.Transparent,
                    Lc.accent,
                )
            }
        }
    }
}
