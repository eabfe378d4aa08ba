package com.obrafen.app

import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal class MessagingEngine(
    private val myUserId: Int,
    private val store: ChatStore,
    private val now: () -> Long,
    private val signal: SignalStore,
    private val cryptoLock: Mutex,
) {
    // result of open()
    private class Opened(val plain: ByteArray, val failure: String?, val already: Boolean = false, val changed: Boolean = false)

    // === Encrypted payloads (wrap/unwrap) ===

    internal suspend fun wrapFor(userId: Int, deviceId: Int, plain: ByteArray): String {
        val devs = listOf(DirDevice(userId, deviceId, null))
        /**
         * There is exactly one target, so the first result's ciphertext is the only one.
         */
        return encryptFor(devs, plain).first().third
    }

    internal suspend fun unwrapFrom(sender: Int, senderDevice: Int, ciphertext: String): ByteArray {
        // Signal state is committed only after a successful open; any failure rolls it back.
        cryptoLock.withLock {
            try {
                val r = open(sender, senderDevice, ciphertext)
                signal.commit(); return r.plain
            } catch (e: Throwable) { signal.rollback(); throw e }
        }
    }

    internal suspend fun encryptForTesting(otherUserId: Int, plain: ByteArray): List<Triple<Int, Int, String>> =
        encryptFor(targets(otherUserId, refresh = false), plain)

    internal fun mediaJson(m: MediaRef, type: String): JSONObject =
        // legacy refs carry an iv; lm1 refs are marked with "fmt"
        if (m.isLegacy) {
            // Throws if a legacy ref has no iv.
            JSONObject().put("url", m.url).put("key", b64(m.key)).put("iv", b64(m.iv!!))
                .put("fileName", m.name).put("fileSize", m.size).put("fileMime", m.mime)
                .put("w", m.w).put("h", m.h)
                .apply { if (type == "voice") put("duration", m.durationMs / 1000.0) }
                .apply { m.thumbUrl?.let { put("thumbUrl", it) } }.apply { m.thumbIv?.let { put("thumbIv", b64(it)) } }
                .apply { if (m.hd) put("hd", true) }
        } else {
            JSONObject().put("fmt", "lm1").put("url", m.url).put("key", b64(m.key))
                .put("fileName", m.name).put("fileSize", m.size).put("fileMime", m.mime)
                .put("duration", m.durationMs).put("w", m.w).put("h", m.h)
                .apply { m.thumbUrl?.let { put("thumbUrl", it) } }.apply { m.thumbKey?.let { put("thumbKey", b64(it)) } }
                .apply { if (m.hd) put("hd", true) }
        }

    private fun innerOf(m: ChatMessage): ByteArray {
        val j = JSONObject().put("v", 1)
        val media = m.media
        when {
            m.type == "sticker" -> j.put("kind", "sticker")
                .put("packId", m.text.substringBefore('/'))
                .put("stickerId", m.text.substringAfter('/'))
            // A non-text type without media falls through to the text kind.
            m.type != "text" && media != null -> j.put("kind", "media").put("mediaType", m.type)
                .put("media", mediaJson(media, m.type)).put("caption", m.text)
                .apply { m.album?.let { put("album", it) } }
            else -> j.put("kind", "text").put("text", m.text)
                // optional presentation entities
                .apply { m.rich?.let { put("rich", JSONObject(it)) } }
                .apply { m.linkPreview?.let { put("preview", JSONObject(it)) } }
        }
        // Kotlin encodes the JSON string as UTF-8.
        return j.toString().toByteArray()
    }

    internal fun mediaFrom(o: JSONObject, type: String): MediaRef {
        val k = unb64(o.getString("key"))
        val fmt = txt(o, "fmt")
        val dur = o.optDouble("duration", 0.0)
        val thUrl = txt(o, "thumbUrl", "").ifBlank { null }
        return if (fmt == "lm1") MediaRef(
            url = o.getString("url"), key = k,
            name = txt(o, "fileName", "file"), size = o.optLong("fileSize"),
            mime = txt(o, "fileMime", "application/octet-stream"),
            durationMs = dur.toLong(), thumbUrl = thUrl,
            thumbKey = txt(o, "thumbKey", "").ifBlank { null }?.let { unb64(it) },
            w = o.optInt("w"), h = o.optInt("h"), hd = o.optBoolean("hd"),
        ) else MediaRef(
            url = o.getString("url"), key = k,
            name = txt(o, "fileName", if (type == "voice") "voice" else "file"),
            size = o.optLong("fileSize"),
            mime = txt(o, "fileMime", "").ifBlank { if (type == "voice") "audio/webm" else "application/octet-stream" },
            durationMs = (dur * 1000).toLong(), thumbUrl = thUrl,
            thumbKey = if (thUrl != null) k else null, w = o.optInt("w"), h = o.optInt("h"),
            iv = unb64(o.getString("iv")),
            thumbIv = txt(o, "thumbIv", "").ifBlank { null }?.let { unb64(it) },
            hd = o.optBoolean("hd"),
        )
    }

    // === Sticker / text ===

    /** Send a sticker, referenced as "packId/stickerId". */
    suspend fun sendSticker(
        convId: Int, otherUserId: Int, packId: String, stickerId: String,
        replyToMid: String? = null, replyToServerId: Int? = null,
        onLocal: ((ChatMessage) -> Unit)? = null, onSent: ((ChatMessage) -> Unit)? = null,
    ): ChatMessage {
        val mid = UUID.randomUUID().toString()
        val m = ChatMessage(mid, null, convId, myUserId, now(), "sticker", "$packId/$stickerId", replyToMid, "sending")
        // The caller sees the row before it is persisted.
        onLocal?.invoke(m); store.append(m)
        return deliver(m, otherUserId, replyToServerId, onSent)
    }

    /** Build a local "sending" text row and hand it to [onLocal]; it is neither stored nor sent here. */
    fun queueTextLocal(
        convId: Int, text: String, replyToMid: String?, rich: String?, linkPreview: String?,
        onLocal: (ChatMessage) -> Unit,
    ): ChatMessage {
        val m = ChatMessage(
            UUID.randomUUID().toString(), null, convId, myUserId, now(),
            "text", text, replyToMid, "sending", rich = rich, linkPreview = linkPreview,
        )
        onLocal(m); return m
    }

}
