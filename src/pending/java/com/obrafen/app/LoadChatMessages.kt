package com.obrafen.app

/** Loads a conversation's messages from [MsgDisk]; null if that fails. */
fun loadChatMessagesOrNull(conv: Int): List<ChatMessage>? =
    runCatching { MsgDisk.load(conv) }.getOrNull()
