/*
 * Sends a group text, shows its local copy and marks the group read.
 */
package com.obrafen.app

private class SendGroupTextCoroutine(private val clean: String, private val replyToMid: String?, private val mentions: List<Int>, private val rich: String?, private val preview: String?, private val viewModel: AppViewModel) {
    suspend fun run(engine: GroupEngine, gid: Int) {
        // Callbacks hand the server id, or the failed mid, back to the view model.
        val local = engine.sendText(gid, clean, replyToMid, mentions, rich, preview, { serverId -> viewModel.finishGroupSend(serverId) }, { mid -> viewModel.failGroupSend(mid) })
        viewModel.showLocal(local)
        viewModel.markGroupRead(gid)
    }
}
