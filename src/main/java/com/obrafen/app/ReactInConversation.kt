package com.obrafen.app

suspend fun reactInConversation(
    engine: MessagingEngine,
    conversation: com.obrafen.app.Conversation,
    message: com.obrafen.app.ChatMessage,
    next: String
) {
    // Targets the message by its mid within this conversation's id.
    engine.react(conversation.id, message.mid, next)
}
