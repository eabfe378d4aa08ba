package com.obrafen.app

import kotlinx.coroutines.CompletableDeferred

/** Stores the queued message locally, drops its outbox copy and completes
 * [saved] with whether it was stored (false on a store failure). */
internal suspend fun sendChatBody(
    saved: CompletableDeferred<Boolean>, eng: MessagingEngine,
    queued: ChatMessage, model: AppViewModel,
) {
    val ok = try {
        val stored = eng.store.append(queued)
        // Runs only after append returns, so a failed store keeps the outbox copy.
        Outbox.delete(model.getApplication(), queued.mid)
        stored
    } catch (e: Exception) {
        // Local store failed: keep the outbox copy and surface the error in chat.
        model.setChatError("Could not save the message: ${e.message}")
        false
    }
    // Completed on both paths, so a waiter on saved also gets a result after a store failure.
    saved.complete(ok)
}
