package com.obrafen.app

/** Toggle the star, update the store, and refresh the open pane that shows the message. */
internal suspend fun AppViewModel.toggleStarAction(eng: MessagingEngine, m: ChatMessage) {
    eng.store.update(m.convId, m.mid) { it.copy(starred = !it.starred) }
    // Copied to a local so the smart cast holds for the null check.
    val g = groupOpen
    if (g != null && m.convId == GroupEngine.convOf(g))
        groupMessages = eng.store.history(m.convId)
    else if (chatOpen != null && chatOpen == m.convId)
        chatMessages = eng.store.history(m.convId)
}
