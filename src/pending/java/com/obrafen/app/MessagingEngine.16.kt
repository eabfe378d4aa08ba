package com.obrafen.app

import org.json.JSONObject

class MessagingEngine(private val myUserId: Int, private val store: ChatStore, private val now: () -> Long) {

    /** Edit your own text/file message within the edit window after sending.
     *  Fans out to the recipient's devices; a file message keeps its file and only
     *  replaces its caption, so that case encrypts a {kind:'caption'} body. */
    suspend fun editText(convId: Int, otherUserId: Int, mid: String, newText: String): ChatMessage {
        val m = store.history(convId, 2).firstOrNull { it.mid == mid }
            ?: error("Message not found")
        check(m.from == myUserId && !m.deleted && (m.type == "text" || m.type == "file")) { "This message cannot be edited" }
        // The limit is 14 * 60,000 + 30,000 = 870,000 ms, i.e. 14.5 minutes after m.ts.
        check(now() - m.ts < 14 * 60_000L + 30_000) { "Messages can only be edited for 15 minutes" }
        val sid = m.serverId ?: error("Wait until the message is sent")
        val body = JSONObject().put("v", 1).put("kind", if (m.type == "file") "caption" else "edit").put("text", newText).toString().toByteArray()
        var refresh = false
        // Retry with a refreshed device list when the server reports a device mismatch.
        for (attempt in 0 until 3) {
            try {
                val ciphers = encryptFor(targets(otherUserId, refresh), body)
                Api.editMessage(sid, ciphers)
                // The local copy changes only after the server accepts the edit.
                val edited = m.copy(text = newText, edited = true)
                store.update(convId, mid) { edited }
                return edited
            } catch (e: ApiException) {
                // Only a 409 with exactly "device_mismatch" is retried, and later attempts use a
                // refreshed device list. Any other error propagates.
                if (e.status == 409 && e.message == "device_mismatch") { refresh = true; continue }
                throw e
            }
        }
        // Reached only after three device mismatches in a row.
        throw ApiException(409, "Devices keep changing, try again")
    }

    /**
     * A deleted file message becomes an empty text, with no attachment or reactions.
     */
    private fun tombstone(m: ChatMessage) = m.copy(type = "text", text = "", deleted = true, edited = false, reactions = emptyMap(), attachment = null)

    /** Delete for everyone (sender-only); messages not yet sent are only tombstoned locally. */
    suspend fun deleteForEveryone(convId: Int, mid: String) {
        // Unlike editText, a missing message is silently ignored.
        val m = store.history(convId, 2).firstOrNull { it.mid == mid } ?: return
        check(m.from == myUserId) { "Only the sender can do this" }
        m.serverId?.let { Api.request("POST", "/api/chat/messages/$it/delete-for-everyone") }
        store.update(convId, mid) { tombstone(it) }
    }

}
