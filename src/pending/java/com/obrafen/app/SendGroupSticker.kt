package com.obrafen.app

/** Send a sticker into a group, then mark the group read. */
suspend fun AppViewModel.sendGroupSticker(
    engine: GroupEngine,
    gi: Int,
    pack: String,
    sticker: String,
    reply: String,
) {
    engine.sendSticker(gi, pack, sticker, reply)
    // This runs only if sendSticker returns without throwing.
    markGroupRead(gi)
}
