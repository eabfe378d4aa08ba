package com.obrafen.app

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject
import kotlin.text.Charsets

class MessagingEngine(
    private val store: ChatStore,
    private val signal: SignalStore,
    private val cryptoLock: Mutex,
) {
    /** What opening one envelope produced: the plaintext, or the reason there isn't any. */
    private class Opened(
        val plain: ByteArray?,
        val failure: String?,
        val already: Boolean = false,
        val changed: Boolean = false,
    )

    private suspend fun build(
        plain: ByteArray,
        d: JSONObject,
        sid: Int,
        convId: Int,
        sender: Int,
        ts: Long,
    ): ChatMessage {
        /**
         * A missing, null, zero or negative replyToId all mean no reply.
         */
        val replyId = if (d.isNull("replyToId") || !d.has("replyToId")) null
            else d.optInt("replyToId").takeIf { it > 0 }
        /**
         * If the replied-to message is not stored locally, this falls back to the "s<id>" form
         * used for received messages.
         */
        val replyTo = replyId?.let { midOf(convId, it) ?: ("s$it") }
        val forwarded = d.optBoolean("isForwarded")
        return try {
            val body = JSONObject(String(plain, Charsets.UTF_8))
            when (body.txt("kind", "text")) {
                "text" -> ChatMessage(
                    mid = "s$sid", serverId = sid, conversationId = convId, from = sender,
                    timestampMillis = ts, kind = "text", body = body.txt("text"),
                    replyToMid = replyTo, "", media = null, isForwarded = forwarded,
                    rich = Rich.cleanRich(body.optJSONObject("rich")),
                    preview = Rich.cleanPreview(body.optJSONObject("preview")),
                    expiresAtMillis = expiryOf(d),
                )

                "sticker" -> ChatMessage(
                    mid = "s$sid", serverId = sid, conversationId = convId, from = sender,
                    timestampMillis = ts, kind = "sticker",
                    body = "${body.txt("packId")}/${body.txt("stickerId")}",
                    replyToMid = replyTo, "", media = null, isForwarded = forwarded,
                )

                "media" -> {
                    // Either the body or the envelope can mark the message as voice.
                    val type = if (body.txt("mediaType") == "voice" ||
                        d.txt("messageType") == "voice"
                    ) "voice" else "file"
                    val media = mediaFrom(body.getJSONObject("media"), type)
                    // Both the file and the thumbnail address must pass, and a failure becomes an
                    // unreadable placeholder through the EnvelopeException handler.
                    if (!MediaRef.safeUrl(media.url) ||
                        (media.thumbUrl != null && !MediaRef.safeUrl(media.thumbUrl))
                    ) {
                        throw EnvelopeException("Attachment address is not valid")
                    }
                    if (d.optBoolean("isViewOnce")) {
                        // A present but null viewOnceOpenedAt still counts as unopened.
                        val done = d.has("viewOnceOpenedAt") && !d.isNull("viewOnceOpenedAt")
                        ChatMessage(
                            mid = "s$sid", serverId = sid, conversationId = convId, from = sender,
                            timestampMillis = ts, kind = type, body = body.txt("caption"),
                            replyToMid = replyTo, "", isForwarded = forwarded, isViewOnce = true,
                            // An already opened view-once message keeps no media.
                            media = if (done) null else media, viewOnceOpen = done,
                        )
                    } else {
                        ChatMessage(
                            mid = "s$sid", serverId = sid, conversationId = convId, from = sender,
                            timestampMillis = ts, kind = type, body = body.txt("caption"),
                            replyToMid = replyTo, "", isForwarded = forwarded, media = media,
                            albumId = body.str("album"),
                        )
                    }
                }

                else -> unreadable(sid, convId, sender, ts, "from a newer version")
            }
        } catch (_: JSONException) {
            // Bad content still produces a placeholder bubble for this server id instead of
            // dropping the message.
            unreadable(sid, convId, sender, ts, "in an unknown format")
        } catch (_: IllegalArgumentException) {
            unreadable(sid, convId, sender, ts, "in an unknown format")
        } catch (e: EnvelopeException) {
            unreadable(sid, convId, sender, ts, e.message ?: "could not be opened")
        }
    }

    // Applies an incoming edit or caption change to a stored message; the session is rolled back on failure.
    private suspend fun receiveEdit(d: JSONObject): ChatMessage? {
        val sender = d.getInt("senderId")
        val device = d.getInt("senderDeviceId")
        val convId = d.getInt("conversationId")
        val serverId = d.getInt("id")
        // The lock covers opening, commit and rollback together, so two envelopes can never
        // interleave changes to the same session state.
        cryptoLock.withLock {
            try {
                val ciphertext = d.getString("ciphertext")
                val opened = open(sender, device, ciphertext)
                val plain = opened.plain ?: return null
                val body = JSONObject(String(plain, Charsets.UTF_8))
                val kind = body.txt("kind")
                // Other kinds are ignored, but the state from opening is still committed rather
                // than rolled back.
                if (kind != "edit" && kind != "caption") {
                    signal.commit()
                    return null
                }
                val mid = midOf(convId, serverId)
                var updated: ChatMessage? = null
                if (mid != null) {
                    store.update(convId, mid) { local ->
                        // Only the original author may rewrite a bubble.
                        if (local.from != sender || local.deleted) {
                            // Returning the message unchanged leaves updated as null, so a refused
                            // edit reports null just like a missing message.
                            return@update local
                        }
                        local.copy(body = body.txt("text"), edited = true).also { updated = it }
                    }
                }
                signal.commit()
                return updated
            } catch (e: Throwable) {
                // Any failure undoes the session changes from opening; only JSON errors are turned
                // into a null result, and everything else is rethrown after the rollback.
                signal.rollback()
                if (e !is JSONException) {
                    throw e
                }
                return null
            }
        }
    }

    /**
     * A missing or null expiresAt gives 0.
     */
    private fun expiryOf(d: JSONObject): Long =
        if (d.isNull("expiresAt") || !d.has("expiresAt")) 0
        else isoToMs(d.optString("expiresAt"))
}
