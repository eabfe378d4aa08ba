/*
 * Passes the conversation id and the message's mid to the engine's deleteForEveryone call.
 */
package com.obrafen.app

suspend fun deleteMessageForEveryone(message: ChatMessage, engine: MessagingEngine, conversation: Conversation) {
    engine.deleteForEveryone(conversation.id, message.mid)
}
