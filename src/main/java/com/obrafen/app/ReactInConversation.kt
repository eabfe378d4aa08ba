/*
 * Sends a reaction string for one message, keyed by the conversation's id and the message's mid.
 */
package com.obrafen.app

suspend fun reactInConversation(
    engine: MessagingEngine,
    conversation: Conversation,
    message: ChatMessage,
    next: String
) {
    engine.react(conversation.id, message.mid, next)
}
