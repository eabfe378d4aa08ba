package com.obrafen.app

import java.util.UUID

/**
 * Messaging operations over the local chat store. The user id, the store
 * and the clock (myUserId, store, now) are injected.
 */
class MessagingEngine(
    private val myUserId: Int,
    private val store: ChatStore,
    private val now: () -> Long,
) {
    // ── STORIES ────────────────────────────────────────────────────

    suspend fun deleteStory(id: Int) {
        // The server delete runs first; if it throws, the local list is left unchanged.
        Api.deleteStatus(id)
        mutateStories { it.removeAll { s -> s.id == id } }
    }
    /** Drops the story from the local list without calling the server. */
    suspend fun removeStoryLocally(id: Int) = mutateStories {
        it.removeAll { s -> s.id == id }
    }
    /**
     * Best-effort: any failure is swallowed, so this never throws.
     */
    suspend fun markStoryViewed(id: Int) { try { Api.viewStatus(id) } catch (_: Throwable) {} }

    // ── SEARCH ─────────────────────────────────────────────────────

    /** Scans the messages held in the store for this conversation.
     *  The trimmed query must be at least 2 characters long; results
     *  come newest-first. */
    suspend fun search(convId: Int, query: String, limit: Int = 100): List<ChatMessage> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        // Reversing before take() keeps the last `limit` matches in store order.
        return store.all(convId)
            .filter { m ->
                !m.deleted && m.type != "call" && m.type != "sticker" &&
                    (m.text.contains(q, ignoreCase = true) ||
                        m.media?.name?.contains(q, ignoreCase = true) == true)
            }
            .asReversed()
            .take(limit)
    }

    // ── FORWARD ────────────────────────────────────────────────────

    /** Forwards a copy of [m] to another conversation. Non-legacy media is
     *  downloaded, re-keyed and re-uploaded in the legacy layout unless the
     *  recipient is on the app; otherwise the original media reference is
     *  reused as is. */
    suspend fun forward(m: ChatMessage, toConvId: Int, toUserId: Int): ChatMessage {
        // error() throws IllegalStateException, so callers must handle refusal.
        if (m.deleted || m.type == "call" || m.viewOnce) {
            error("This message cannot be forwarded")
        }
        var media = m.media
        // Null media makes this false, so text-only messages skip re-upload. Legacy media, or
        // recipients on the app, keep the original reference.
        if (media?.isLegacy == false && !allOnApp(toUserId)) {
            // Re-key and re-upload the media (and its thumbnail) in the legacy layout.
            val bytes = MediaTransfer.download(media.url, media.key)
            val key = MediaCrypto.newKey()
            val iv = MediaCrypto.newIv()
            val url = if (m.type == "voice") {
                MediaTransfer.uploadVoiceLegacy(key, iv, bytes)
            } else {
                MediaTransfer.uploadLegacy(key, iv, bytes, media.name, media.mime)
            }
            var tUrl: String? = null; var tIv: ByteArray? = null
            val thUrl = media.thumbUrl; val thKey = media.thumbKey
            if (thUrl != null && thKey != null) {
                val thumb = MediaTransfer.download(thUrl, thKey)
                tIv = MediaCrypto.newIv()
                tUrl = MediaTransfer.uploadThumbLegacy(key, tIv, thumb)
            }
            // The thumbnail shares the main media key but gets its own IV; thumbKey stays null
            // when no thumbnail was uploaded.
            media = MediaRef(url, key, media.name, bytes.size, media.mime, media.durationMs, tUrl,
                thumbKey = if (tUrl != null) key else null, w = media.w, h = media.h,
                iv = iv, thumbIv = tIv)
        }
        val fwd = ChatMessage(
            // Fresh UUID: a forward is a new message in a different chat.
            id = UUID.randomUUID().toString(),
            convId = toConvId,
            fromId = myUserId, text = m.text, timestamp = now(), type = m.type,
            media = media, forwarded = true, status = "sending",
        )
        // Stored locally as "sending" before delivery is attempted.
        store.append(fwd)
        return deliver(fwd, toUserId)
    }
}
