/*
 * Two bulk-delete entries for a message selection. Each click clears confirmSel, applies its
 * delete action to every message in sel one call at a time, and then empties the selected list.
 */
package com.obrafen.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.chatDeleteSelectedForMe(
    sel: List<ChatMessage>,
    actions: ChatActions,
    confirmSel: MutableState<Boolean>,
    selected: MutableState<List<String>>,
) {
    // Unlike the everyone variant, this entry is drawn for any selection, including other users'
    // messages or messages already deleted.
    SheetItem(LcIcons.Trash, "Delete for me", {
        confirmSel.value = false
        for (m in sel) actions.onDeleteForMe(m)
        selected.value = emptyList()
    })
}

@Composable
internal fun ColumnScope.chatDeleteSelectedForEveryone(
    sel: List<ChatMessage>,
    myId: Int,
    actions: ChatActions,
    confirmSel: MutableState<Boolean>,
    selected: MutableState<List<String>>,
) {
    // Only offered when every selected message is the user's own and not yet deleted
    if (sel.isEmpty() || !sel.all { it.from == myId && !it.deleted }) return
    // With three own messages of which one is deleted, the check above returns early and this item
    // is not drawn.
    SheetItem(LcIcons.Trash, "Delete for everyone", {
        confirmSel.value = false
        for (m in sel) actions.onDeleteForAll(m)
        selected.value = emptyList()
    }, tint = Lc.Danger)
}
