package com.obrafen.app

/** Loads a chat's history, marks it read, reconciles it and retries its failed sends. */
internal suspend fun AppViewModel.openChatAndSync(eng: MessagingEngine, convId: Int) {
    try {
        val loaded = eng.store.history(convId)
        if (chatOpen == convId) {
            // Only the chat that is still open gets its messages shown.
            setChatMessages(loaded)
        }
        eng.knownConversations.add(convId)
        markReadFast(convId)
        try { eng.reconcile(convId) } catch (t: Throwable) {
            // Reconciliation is best-effort; the loaded history stays.
        }
        // Retry failed sends belonging to this conversation.
        conversations.firstOrNull { it.id == convId }?.let { conv ->
            try { restoreTextsFor(convId) } catch (t: Throwable) {
                // Restoring texts is best-effort.
            }
            eng.retryFailed(convId, conv.otherUserId)
            val retryKeys = failedVoices.keys + failedFiles.keys + failedSends.keys
            // The three key sets are joined as a set, so a key in more than one failed map is
            // retried once. Only keys with a pending send in this conversation are kept.
            val candidates = retryKeys.filter { key ->
                pendingSends.any {
                    it.key == key &&
                        it.convId == convId
                }
            }
            retryInOrder(candidates)
        }
        // Reload the history so the retries are reflected if the chat is still open.
        if (chatOpen == convId) {
            setChatMessages(eng.store.history(convId))
        }
        refreshUnread()
    } catch (t: Exception) {
        // An exception while loading, marking read or retrying skips the remaining steps,
        // including refreshUnread.
        setChatError("Could not open this chat: ${t.message}")
    }
}
