package com.obrafen.app

import kotlinx.coroutines.CancellationException

internal class AcceptNewKeyAction(
    private val engine: MessagingEngine,
    private val key: Pair<Int, Int>,
    private val model: AppViewModel,
    private val conversation: Conversation,
) {
    suspend operator fun invoke() {
        // The key change is accepted before the error state is cleared.
        engine.acceptChange(key.first, key.second)
        model.changedKey = null
        model.chatError = null
        // Retry failures are swallowed, so the accepted key and cleared errors stand either way;
        // a cancellation still ends the action.
        try {
            engine.retryFailed(
                conversation.id,
                conversation.otherUserId,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {}
        // History reloads only if this conversation is still the open chat.
        if (model.chatOpen == conversation.id) {
            model.chatMessages = engine.store.history(conversation.id)
        }
    }
}
