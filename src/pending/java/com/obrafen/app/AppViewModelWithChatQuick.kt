/*
 * Runs a chat action with the same error-to-message mapping as runWithChat, then re-reads stored
 * history for the open chat and the preview.
 */
package com.obrafen.app

// The open chat and its preview are refreshed even when the action failed.
internal suspend fun AppViewModel.runWithChatQuick(
    eng: MessagingEngine,
    c: Conversation,
    block: suspend (MessagingEngine, Conversation) -> Unit
) {
    try {
        block(eng, c)
    } catch (e: ApiException) {
        // Only a 400 whose message mentions 15 minutes gets the edit-window text; other API errors
        // show their own message.
        chatError = if (e.status == 400 && e.message?.contains("15 minutes") == true) "Messages can only be edited for 15 minutes." else "That did not work: ${e.message}"
    } catch (e: IllegalStateException) { chatError = e.message
    } catch (e: Exception) { chatError = "That did not work. Check your connection." }
    chatOpen?.let { if (it == c.id) chatMessages = eng.store.history(c.id) }
    // An empty history leaves previews unchanged.
    eng.store.history(c.id).lastOrNull()?.let { previews = previews + (c.id to it) }
}
