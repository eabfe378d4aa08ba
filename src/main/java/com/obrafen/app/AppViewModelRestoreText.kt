package com.obrafen.app

/**
 * Stores [clean] in the chat store, refreshes the open chat, clears the
 * outbox item and asks the engine to retry the failed send for the
 * conversation's other user.
 */
internal suspend fun restoreTextBody(
    eng: MessagingEngine, clean: ChatMessage, model: AppViewModel, o: Outbox.Item,
) {
    try {
        eng.store.append(clean)
        // Show the restored body in the open chat right away, before the retry runs.
        if (model.chatOpen == o.convId) model.chatMessages = eng.store.history(o.convId)
        // Only after the body is stored: clear the outbox item and ask the
        // engine to retry the send; a retry failure is ignored.
        Outbox.delete(model.getApplication(), o.key)
        // With no matching conversation there is no other user, so the retry is skipped.
        val other = model.conversations.firstOrNull { it.id == o.convId }?.otherUserId
        if (other != null) runCatching { eng.retryFailed(o.convId, other) }
        // Refresh again so the open chat shows whatever the retry changed in the store.
        if (model.chatOpen == o.convId) model.chatMessages = eng.store.history(o.convId)
    } catch (e: Exception) {
        // Store failure: leave the outbox item in place.
    }
}
