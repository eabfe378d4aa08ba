package com.obrafen.app

/** Forward a message to a friend's conversation; once sent, drop the pending key and show the local copy. */
suspend fun AppViewModel.forwardTo(
    engine: MessagingEngine,
    message: ChatMessage,
    conv: Int,
    friend: Friend,
    tagOf: Map<String, String>,
    fwdKey: String,
) {
    engine.forward(message, conv, friend.id, tagOf[message.album], fwdKey) {
        // The key is dropped only in this callback, so it stays pending until the send completes.
        fwdDrop(fwdKey)
        showLocal(it)
    }
}
