package com.obrafen.app

/* Edits a text message in a conversation. */
internal suspend fun editMessage(
    engine: MessagingEngine, conversation: Conversation,
    message: ChatMessage, newText: String,
) {
    // The edit targets message.mid within this conversation and its other user.
    engine.editText(conversation.id, conversation.otherUserId, message.mid, newText)
}
