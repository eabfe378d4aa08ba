/*
 * Passes the conversation id and the message's mid to the engine's deleteForMe call.
 */
package com.obrafen.app

suspend fun deleteMessageForMe(message: ChatMessage, engine: MessagingEngine, conversation: Conversation) {
    engine.deleteForMe(conversation.id, message.mid)
}
