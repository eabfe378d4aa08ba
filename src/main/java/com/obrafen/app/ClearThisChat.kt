package com.obrafen.app

/** Empty one conversation: the on-device copy, the server copy and its preview row. */
suspend fun AppViewModel.clearThisChat(engine: MessagingEngine, conversation: Conversation) {
    try {
        // A throw here leaves the list and preview untouched.
        engine.store.clear(conversation.id)
        // Best-effort server delete: a failed call must not void the local wipe.
        runCatching { Api.clearChat(conversation.id) }

        // Empties the shown list without checking which conversation is open.
        chatMessages = emptyList()
        previews = previews - conversation.id
    } catch (_: Exception) { chatError = "Could not clear the chat." }
}
