package com.obrafen.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads a conversation's messages off the UI thread and shows them right away,
// provided the same conversation is still open and nothing has been loaded yet.
private suspend fun instantOpen(ep: Int, m: AppViewModel, group: Boolean, id: Int, cid: Int) {
    val instant = withContext(Dispatchers.IO) { loadInstantMessages(cid) } ?: return
    // A changed epoch makes this read stale; the private area shows nothing.
    if (MsgDisk.epoch != ep || m.privateArea) return
    val stillOpen = if (group) m.groupOpen == id else m.chatOpen == id
    if (!stillOpen) return
    // Fill only an empty list, never overwriting a load that arrived first.
    if (group) {
        if (m.groupMessages.isEmpty()) m.groupMessages = instant
    } else {
        if (m.chatMessages.isEmpty()) m.chatMessages = instant
    }
}
