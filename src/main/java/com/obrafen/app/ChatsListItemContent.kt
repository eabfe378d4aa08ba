/*
 * Draws one chats-list row by index: a group card when the row holds a group, otherwise a
 * conversation card when it holds a conversation. Both cards get the shared held state through
 * their long-press actions. The other constructor values go straight into the card content.
 */
package com.obrafen.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ChatsListItemContent(
    private val items: List<ListRow>,
    private val onOpenGroup: (GroupRow) -> Unit,
    private val onOpen: (Conversation) -> Unit,
    private val held: MutableState<Any?>,
    private val myId: Int,
    private val storyState: (Conversation) -> MyStoryState,
    private val onStory: (Conversation) -> Unit,
    private val previews: Map<Int, MessageDto>,
    private val typing: Set<Int>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        val g = row.group
        val c = row.conv
        // The group is checked first, so a row with both set shows only the group card, and a row
        // with neither draws nothing.
        if (g != null) {
            FlatCard(
                modifier = Modifier.fillMaxWidth(),
                click = ChatsListOpenGroupAction(onOpenGroup, g),
                long = ChatsListHoldAction(g, held),
                content = ChatsListGroupContent(g, myId, row),
            )
        } else if (c != null) {
            FlatCard(
                modifier = Modifier.fillMaxWidth(),
                click = ChatsListOpenAction(onOpen, c),
                long = ChatsListHoldConvAction(c, held),
                content = ChatsListConvContent(storyState, c, onStory, previews, typing, myId, row),
            )
        }
    }
}
