/*
 * Renders one chat search result as a tappable row showing sender, day and time, and up to two
 * lines of message text. The caller's lazy list supplies the index into searchResults, while
 * searching and query are state shared with the search bar, so a tap both closes search there and
 * moves the chat to the message.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Search result row: tapping it closes the search and jumps to the message.
internal class LazyChatItem(
    private val searchResults: List<ChatMessage>,
    private val actions: ChatActions,
    private val searching: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val myId: Int,
    private val group: GroupUi?,
    private val title: String,
    private val today: LocalDate,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within searchResults, otherwise this throws.
        val m = searchResults[index]
        Column(
            Modifier.fillMaxWidth()
                .clickable {
                    // m is captured by this lambda, so clearing the search flag, query and results
                    // first does not lose the jump target.
                    searching.value = false
                    query.value = ""
                    actions.onSearch("")
                    actions.onJump(m)
                }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Own messages read "You"; otherwise the group's name map is used, falling back to the
            // chat title when there is no group or no entry.
            val sender = if (m.from == myId) "You" else (group?.names?.get(m.from) ?: title)
            Text(
                "$sender  ·  ${dayLabel(m.ts, today)} ${clock(m.ts)}",
                color = Lc.blue, fontSize = 12.sp
            )
            // Whitespace-only or empty text falls back to the message preview.
            RawText(
                if (m.text.isNotBlank()) m.text else m.preview(),
                modifier = Modifier.padding(top = 2.dp), color = Lc.fg,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
        }
    }
}
