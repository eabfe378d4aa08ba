/*
 * Runs a chat action on a conversation, then refreshes the open chat and that conversation's
 * preview from the engine's stored history. A failure skips the refresh and sets chatError to a
 * user-facing message instead.
 */
package com.obrafen.app

internal suspend fun AppViewModel.runWithChat(
    eng: MessagingEngine,
    c: Conversation,
    block: suspend (MessagingEngine, Conversation) -> Unit
) {
    try {
        block(eng, c)
        chatOpen?.let { if (it == c.id) chatMessages = eng.store.history(c.id) }
        eng.store.history(c.id).lastOrNull()?.let { previews = previews + (c.id to it) }
    } catch (e: ApiException) {
        chatError = if (e.status == 400 && e.message?.contains("15 minutes") == true) "Messages can only be edited for 15 minutes." else "That did not work: ${e.message}"
    } catch (e: IllegalStateException) {
        chatError = e.message
    } catch (e: Exception) { chatError = "That did not work. Check your connection." }
}
