package com.obrafen.app

import java.util.UUID

class MessagingEngine(
    private val myUserId: Int,
    private val store: ChatStore,
    private val now: () -> Long
) {

    /** Mark a view-once message as opened: notify the server (failures are
     *  ignored) and burn the local row's payload. */
    suspend fun openedViewOnce(m: ChatMessage) {
        // Notifying the server is best effort. A failure, or a null serverId, still lets the local
        // payload burn below.
        m.serverId?.let { runCatching { Api.viewOnceOpened(it) } }
        store.update(m.convId, m.mid) {
            it.copy(
                text = "",
                media = null,
                viewOnceOpened = true,
            )
        }
    }

    /** One of the view-once messages in this conversation was opened. */
    suspend fun viewOnceWasOpened(convId: Int, serverId: Int) {
        // A server id with no local row is ignored.
        val mid = midOf(convId, serverId) ?: return
        store.update(convId, mid) {
            // Burn the payload; the sender keeps the message text.
            it.copy(
                text = if (it.from == myUserId) it.text else "",
                media = null,
                viewOnceOpened = true,
            )
        }
    }

    // ============ voice ============

    /** Upload an encrypted voice note and send it. Uses the key+IV legacy upload
     *  unless [allOnApp] holds for the other user. */
    suspend fun sendVoice(
        convId: Int, otherUserId: Int, audio: ByteArray, durationMs: Long,
        mime: String = "audio/aac", replyToMid: String? = null, replyToServerId: Int? = null,
        viewOnce: Boolean = false
    ): ChatMessage {
        val key = MediaCrypto.newKey()
        // Only the legacy upload creates an IV and stores it on the MediaRef.
        val ref = if (!allOnApp(otherUserId)) {
            val iv = MediaCrypto.newIv()
            val fid = MediaTransfer.uploadVoiceLegacy(key, iv, audio)
            MediaRef(fid, key, "voice", audio.size.toLong(), mime, durationMs, iv = iv)
        } else {
            val fid = MediaTransfer.uploadVoice(key, audio)
            MediaRef(fid, key, "voice", audio.size.toLong(), mime, durationMs)
        }
        val mid = UUID.randomUUID().toString()
        val pending = ChatMessage(mid, null, convId, myUserId, now(), "voice", "", replyToMid,
            "sending", ref, viewOnce = viewOnce)
        // The row is appended before delivery, so it exists with status "sending" even if deliver
        // throws.
        store.append(pending)
        val sent = deliver(pending, otherUserId, replyToServerId)
        if (!viewOnce) return sent
        // For view-once, the stored row and the returned copy both drop the MediaRef once delivery
        // returns, so the sender keeps no file id or key.
        val gone = sent.copy(media = null)
        store.update(convId, pending.mid) { gone }
        return gone
    }

    /**
     * Upload a voice note with the key+IV legacy scheme and return its [MediaRef]
     * without sending a message.
     */
    suspend fun uploadVoiceWeb(audio: ByteArray, durationMs: Long, mime: String = "audio/aac"): MediaRef {
        // This always uses the legacy key+IV scheme, whatever the recipient.
        val key = MediaCrypto.newKey(); val iv = MediaCrypto.newIv()
        val fid = MediaTransfer.uploadVoiceLegacy(key, iv, audio)
        return MediaRef(fid, key, "voice", audio.size.toLong(), mime, durationMs, iv = iv)
    }


    /**
     * Send text. Thin wrapper over [queueText] + [deliver].
     */
    suspend fun sendText(
        convId: Int,
        otherUserId: Int,
        text: String,
        replyToMid: String? = null,
        replyToServerId: Int? = null,
        rich: String? = null,
        linkPreview: String? = null
    ): ChatMessage {
        val queued = queueText(convId, text, replyToMid, rich, linkPreview)
        return deliver(queued, otherUserId, replyToServerId)
    }
}
