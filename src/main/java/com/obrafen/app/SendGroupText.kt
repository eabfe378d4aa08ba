package com.obrafen.app

/** Send a text into a group, then show it and mark the group read. */
suspend fun AppViewModel.sendGroupText(
    engine: GroupEngine,
    gid: Int,
    clean: String,
    reply: String?,
    mentions: List<Int>,
    rich: String?,
    link: String?,
) {
    // Both callbacks pass messages to showLocal while sending runs. The returned message is shown
    // after.
    val msg = engine.sendText(gid, clean, reply, mentions, rich, link, { showLocal(it) }, { showLocal(it) })
    showLocal(msg)
    markGroupRead(gid)
}
