package com.obrafen.app

/** Open a chat: load cached history from the store, mark it read, then
 *  reconcile and retry failed messages before reloading the history. */
internal suspend fun openChatWork(
  engine: MessagingEngine,
  convId: Int,
  model: AppViewModel,
) {
  try {
    val history = engine.store.history(convId)
    if (model.chatOpen == convId) model.chatMessages = history
    engine.knownConversations.add(convId)
    model.markReadFast(convId)
    // A failed reconcile is swallowed, so the retry and the reload below still run.
    runCatching<Unit> { engine.reconcile(convId) }
    val otherId = model.conversations.firstOrNull { it.id == convId }?.otherUserId
    if (otherId != null) engine.retryFailed(convId, otherId)
    // Checked again because the open chat may have changed during the suspending calls above.
    if (model.chatOpen == convId) {
      model.chatMessages = engine.store.history(convId)
    }
    model.refreshUnread()
  } catch (ex: Exception) {
    model.chatError = "Could not open this chat: ${ex.message}"
  }
}
