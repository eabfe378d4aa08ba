package com.obrafen.app

/** Send a sticker into a group (a reply when [reply] names a message), then mark the group read. */
suspend fun AppViewModel.sendGroupSticker(
    engine: GroupEngine,
    gid: Int,
    pack: String,
    sticker: String,
    reply: String?,
) {
    engine.sendSticker(gid, pack, sticker, reply?.ifEmpty { null })
    // This runs only if sendSticker returns without throwing.
    markGroupRead(gid)
}
