/*
 * Builds the chats tab: one list mixing 1:1 conversations and groups, pinned rows first and then
 * newest first, filtered into normal, archived or locked views. `chatRows` turns conversations,
 * groups and the server's chat prefs into `ListRow`s with keys "c<id>" and "g<id>"; `ChatRowMenu`
 * uses the same key format to read the pref of a held row. A long press stores the row's
 * `Conversation` or `GroupRow` in the shared `held` state, and a non-null value makes the menu
 * sheet appear over the list. Each menu action clears `held` before asking the view model to
 * change the pref.
 */
package com.obrafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant

/** The chats tab: 1:1 conversations and groups in one list, newest first. */
@Composable
fun ChatsTab(vm: AppViewModel, onOpenSidebar: () -> Unit, unread: Int) {
    // `held` contains the long-pressed `Conversation` or `GroupRow`. Null means no menu, and the
    // menu itself resets it to close.
    val held = remember { mutableStateOf<Any?>(null) }
    // The merged, sorted list is rebuilt only when conversations, groups or prefs change.
    val all = remember(vm.conversations, vm.groups, vm.chatPrefs) { chatRows(vm.conversations, vm.groups, vm.chatPrefs) }
    val showArchived = remember { mutableStateOf(false) }
    val locked = vm.lockedChats
    // A chat that is both archived and locked appears only in the locked folder. The archived view
    // and the main list both leave out locked chats.
    val rows = when {
        vm.lockedFolderOpen -> all.filter { it.key in locked }
        showArchived.value -> all.filter { it.archived && it.key !in locked }
        else -> all.filterNot { it.archived || it.key in locked }
    }
    val content = ChatsListItemContent(
        rows, { vm.openGroup(it.id) }, { vm.openChat(it) }, held, vm.profileId,
        { c -> storyRing(vm, c.otherUserId) }, { c -> vm.openStories(c.otherUserId) }, vm.previews, vm.typing,
    )
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                IconCircle(LcIcons.menu, onOpenSidebar, size = 40.dp, iconSize = 18.dp)
                Spacer(Modifier.width(14.dp))
                Text(I18n.tr("Chats"), color = Lc.fg, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // The unread badge is shown only for a positive count.
                if (unread > 0) UnreadBadge(unread, Modifier.padding(start = 10.dp))
            }
            // The toggle also shows while the archived view is open, so it stays reachable after
            // the last archived chat is unarchived. Outside that view it reads e.g. "Archived
            // chats (3)".
            if (all.any { it.archived } || showArchived.value) Text(
                I18n.tr(if (showArchived.value) "Back to chats" else "Archived chats") + if (showArchived.value) "" else " (${all.count { it.archived }})",
                Modifier.fillMaxWidth().lcClickable { showArchived.value = !showArchived.value }.padding(horizontal = 20.dp, vertical = 10.dp),
                color = Lc.blue, fontSize = 15.sp,
            )
            // The locked folder opens behind the phone's own lock.
            if (!vm.lockedFolderOpen && all.any { it.key in locked }) Text(
                I18n.tr("Locked chats") + " (${all.count { it.key in locked }})",
                Modifier.fillMaxWidth().lcClickable(onClick = vm::openLockedFolder).padding(horizontal = 20.dp, vertical = 10.dp),
                color = Lc.blue, fontSize = 15.sp,
            )
            // The empty message appears above the list, which may still hold the locked folder's
            // close card.
            if (rows.isEmpty()) Text(I18n.tr("No chats yet."), Modifier.padding(24.dp), color = Lc.muted, fontSize = 15.sp)
            val key = ChatsListItemKey({ it.key }, rows)
            LazyColumn(Modifier.fillMaxSize()) {
                // With the locked folder open, a close card comes first, ahead of the chat rows.
                if (vm.lockedFolderOpen) chatsListCardItem(vm::closeLockedFolder)
                // Keys come from each row's stable "c…"/"g…" key. The content type is 1 for group
                // rows and 0 for conversations, so compositions are reused only within the same
                // kind.
                items(rows.size, key = { key(it)!! }, contentType = ChatsListItemContentType({ if (it.group != null) 1 else 0 }, rows)) { i ->
                    content(this, i)
                }
            }
        }
        // The menu is drawn in the same `Box` after the list, so its sheet sits on top.
        ChatRowMenu(vm, held)
    }
}

/** What a held row offers; pins, archives and unread marks are the server's chat prefs. */
@Composable
private fun ChatRowMenu(vm: AppViewModel, held: MutableState<Any?>) {
    // Nothing is drawn while no row is held.
    val item = held.value ?: return
    val group = item is GroupRow
    // The cast relies on `held` holding only a `GroupRow` or a `Conversation`.
    val id = (item as? GroupRow)?.id ?: (item as Conversation).id
    // Builds the same key as `chatRows`, e.g. "g12" or "c12". A chat with no pref reads as
    // unpinned, unarchived and not marked.
    val pref = vm.chatPrefs[(if (group) "g" else "c") + id]
    val close = { held.value = null }
    LcSheet(close) {
        // A `pinnedAt` above zero means pinned, so the tap asks for pinned = true only when it is
        // currently 0. The sheet closes first.
        SheetItem(LcIcons.pin, if ((pref?.pinnedAt ?: 0L) > 0) "Unpin" else "Pin", { close(); vm.changeChatPref(group, id, pinned = (pref?.pinnedAt ?: 0L) == 0L) })
        // Archive toggles the same way, from whether `archivedAt` is set.
        SheetItem(LcIcons.archive, if ((pref?.archivedAt ?: 0L) > 0) "Unarchive" else "Archive", { close(); vm.changeChatPref(group, id, archived = (pref?.archivedAt ?: 0L) == 0L) })
        // "Mark as unread" sets the flag, and "Mark as read" clears it.
        SheetItem(LcIcons.check, if (pref?.markedUnread == true) "Mark as read" else "Mark as unread", { close(); vm.changeChatPref(group, id, markedUnread = pref?.markedUnread != true) })
        // Deleting is offered only for 1:1 chats, never for groups.
        if (!group) SheetItem(LcIcons.trash, "Delete chat", { close(); vm.deleteChat(id) }, Lc.danger)
    }
}

/** 0 no statuses, 1 all seen, 2 something new: the ring around a person in the chat list. */
private fun storyRing(vm: AppViewModel, userId: Int): Int {
    val list = vm.storiesOf(userId)
    // No statuses gives 0, all viewed gives 1, and any unviewed gives 2. An empty list is checked
    // first, because `all` would be true for it.
    return when { list.isEmpty() -> 0; list.all { it.viewed } -> 1; else -> 2 }
}

/**
 * Rows are sorted by `pinnedAt` descending, then by time descending. Pinned at 9 and 5 plus
 * unpinned chats at 200 and 100 sort as 9, 5, 200, 100, because unpinned rows have `pinnedAt` 0.
 */
internal fun chatRows(conversations: List<Conversation>, groups: List<GroupRow>, prefs: Map<String, Api.ChatPref>): List<ListRow> {
    fun row(key: String, ts: Long, conv: Conversation? = null, group: GroupRow? = null): ListRow {
        val p = prefs[key]
        // A row counts as archived when `archivedAt` is positive, and as marked unread only when
        // the flag is true.
        return ListRow(key, ts, p?.pinnedAt ?: 0L, (p?.archivedAt ?: 0L) > 0, p?.markedUnread == true, conv, group)
    }
    val convs = conversations.map { c ->
        row("c${c.id}", c.lastCreatedAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L, conv = c)
    }
    // Groups sort by their own `sortKey` instead of a parsed time.
    val gs = groups.map { g -> row("g${g.id}", g.sortKey, group = g) }
    return (convs + gs).sortedWith(compareByDescending<ListRow> { it.pinnedAt }.thenByDescending { it.ts })
}

/** Which list row is held down for its menu. */
internal class ChatsListHoldAction(private val g: GroupRow, private val held: MutableState<Any?>) : () -> Unit {
    /**
     * Invoking it stores this group as the held row, which opens the menu sheet.
     */
    override fun invoke() { held.value = g }
}

internal class ChatsListHoldConvAction(private val c: Conversation, private val held: MutableState<Any?>) : () -> Unit {
    /**
     * Invoking it stores this conversation as the held row.
     */
    override fun invoke() { held.value = c }
}

internal class ChatsListOpenAction(private val onOpen: (Conversation) -> Unit, private val c: Conversation) : () -> Unit {
    /**
     * Invoking it opens this conversation.
     */
    override fun invoke() = onOpen(c)
}

internal class ChatsListOpenGroupAction(private val onOpenGroup: (GroupRow) -> Unit, private val g: GroupRow) : () -> Unit {
    /**
     * Invoking it opens this group.
     */
    override fun invoke() = onOpenGroup(g)
}

/** A conversation card: [ChatRowContent] with the story ring asked by conversation. */
internal fun ChatsListConvContent(
    storyState: (Conversation) -> MyStoryState, c: Conversation, onStory: (Conversation) -> Unit,
    previews: Map<Int, MessageDto>, typing: Set<Int>, myId: Int, row: ListRow,
): @Composable () -> Unit = { ChatRowContent({ storyState(c) }, c, { onStory(c) }, previews, typing, myId, row) }

/** A group card: its picture or initial, name, last message and unread count. */
internal fun ChatsListGroupContent(g: GroupRow, myId: Int, row: ListRow): @Composable () -> Unit = {
    run {
        // A group row: avatar, name and last-message line, then time, unread marks and mention dot
        // on the right.
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            GroupAvatar(g.name, 44.dp, g.picture)
            Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                RawText(g.name, color = Lc.fg, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val last = g.last
                // With no last message the line shows the member count. My own last message gets a
                // "You: " prefix.
                RawText(
                    when { last == null -> "${g.memberCount} members"; last.from == myId -> "You: " + last.preview(); else -> last.preview() },
                    color = if (g.unread > 0) Lc.fg else Lc.muted, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                g.last?.let { Text(whenMs(it.ts), color = Lc.muted, fontSize = 12.sp) }
                // A real unread count takes precedence, and the dot for a manual "mark as unread"
                // shows only when the count is zero.
                if (g.unread > 0) UnreadBadge(g.unread)
                else if (row.markedUnread) UnreadDot()
                if (g.mentioned) Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(Lc.pink))
            }
        }
    }
}

/** The story ring of a person in the chat list (see [storyRing]). */
typealias MyStoryState = Int
/** A message as the chat list previews it. */
typealias MessageDto = ChatMessage

/** What the list says about a conversation whose newest message this phone has not seen. */
fun previewText(c: Conversation): String = when {
    // A deleted last message is checked before its type, so a deleted call still reads as deleted.
    c.lastDeleted -> "This message was deleted"
    // With no last message there is nothing to preview.
    c.lastType == null -> ""
    // Only the outcome "missed" gives "Missed call", and any other outcome reads "Call".
    c.lastType == "call" -> if (c.lastCallOutcome == "missed") "Missed call" else "Call"
    c.lastType == "file" -> "Attachment"
    c.lastType == "voice" -> "Voice message"
    // System messages preview as empty text. Any type not listed falls through to "Message".
    c.lastType == "system" -> ""
    else -> "Message"
}
