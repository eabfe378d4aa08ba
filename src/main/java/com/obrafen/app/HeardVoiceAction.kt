package com.obrafen.app

/**
 * A voice note was listened to, so mark it as opened. A failure there is
 * ignored so that the follow-up on the conversation still runs.
 */
internal class HeardVoiceAction(
    private val model: AppViewModel,
    private val message: ChatMessage,
) {
    suspend fun run() {
        // Without an engine nothing runs, not even the follow-up on the conversation.
        val engine = model.engine ?: return
        runCatching { engine.openedViewOnce(message) }
        model.afterOwnSend(message.convId)
    }
}
