package com.obrafen.app

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Clear one conversation locally and on the server, then drop its preview. */
suspend fun AppViewModel.clearChat(engine: MessagingEngine, convId: Int) {
        try {
            // Purge the offline store first.
            engine.store.clear(convId)
            // Best-effort server delete: a failed call must not void the local wipe.
            runCatching { Api.clearChat(convId) }
            // Empty the visible list only when this conversation is the open one.
            if (chatOpen == convId) chatMessages = emptyList()
            previews = previews - convId
            refreshUnread()
        } catch (_: Exception) {
            notice = "Could not clear the chat."
            // Launched separately, so the notice hides after three seconds without blocking.
            viewModelScope.launch { clearNoticeLater() }
        }
    }
