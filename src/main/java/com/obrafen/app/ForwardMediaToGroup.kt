package com.obrafen.app

/** Forward a media message to a group: fetch its media, send it there and show the local copy. */
suspend fun AppViewModel.forwardMediaToGroup(
    engine: GroupEngine,
    gid: Int,
    msgEngine: MessagingEngine,
    message: ChatMessage,
    tagOf: Map<String, String>,
    fwdKey: String?,
) {
    // If fetching or sending throws, no local copy is shown; albumTag is null when tagOf lacks the
    // album.
    val media = msgEngine.webMedia(message)
    // The fifth parameter of sendMedia keeps its default.
    val sent = engine.sendMedia(
        gid,
        media,
        message.type,
        message.text,
        albumTag = tagOf[message.album],
        forwarded = true,
        key = fwdKey,
    )
    showLocal(sent)
}
