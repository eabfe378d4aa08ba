package com.obrafen.app

import androidx.compose.ui.graphics.toArgb
import org.json.JSONException
import org.json.JSONObject

class MessagingEngine(
    private val myUserId: Int,
    private val now: () -> Long,
    private val mineIds: HashSet<Int>
) {

    // ── Stories ──
    @Throws(JSONException::class)
    suspend fun stories(): List<Story> {
        val page = Api.statusFeed()
        val alive = page.associateBy { it.getInt("id") }
        val cached = loadStories()
        // Keeps only stories still in the feed and not yet expired; one whose expiresAt equals
        // now() is kept.
        val current = cached.filter { it.id in alive && it.expiresAt >= now() }
        val built = current.map { s ->
            val r = alive.getValue(s.id)
            val media = s.media?.let { m ->
                // A stored story without a media URL takes it from the feed
                // response, if it is safe; otherwise the media is dropped.
                if (m.url.isNotBlank()) m else txt(r, "media_url", "").takeIf { MediaRef.safeUrl(it) }
                    ?.let { m.copy(url = it) }
            }
            s.copy(media = media, viewed = r.optBoolean("viewed"),
                viewCount = r.optInt("view_count"), muted = r.optBoolean("muted"))
        }
        // The cache is rewritten only when something was filtered out, and then only stories
        // missing from the feed are removed.
        if (built.size != cached.size) mutateStories { list -> list.removeAll { it.id !in alive } }
        // The caller's set is replaced in place by the ids of my own live stories.
        mineIds.clear()
        mineIds.addAll(built.filter { it.userId == myUserId }.map { it.id })
        return built.sortedBy { it.createdAt }
    }

    /** Posts a status: a `{v,kind,type,text,bg,caption,media}` plaintext encrypted to the
     *  backend's current status audience. The server rejects a stale audience with
     *  409 `device_mismatch`, handled by re-fetching it and encrypting again.
     *  @param kind the status type; "text" sends [text] as the body, other kinds as the caption.
     *  @param text the status body; for media statuses it travels as the caption.
     *  @param color an index into STORY_COLORS, or else an RGB color; sent hex-encoded as `bg` for text statuses. */
    suspend fun postStory(kind: String, text: String, color: Int, media: MediaRef?): Story {
        // A value inside the palette's index range is read as an index, never as RGB. The mask
        // drops alpha, e.g. 0xFF336699 gives "#336699".
        val bgHex = if (color in STORY_COLORS.indices)
            "#%06X".format(STORY_COLORS[color][0].toArgb() and 0xFFFFFF)
        else "#%06X".format(color and 0xFFFFFF)
        val plaintext = JSONObject()
            .put("v", 1)
            .put("kind", "status")
            .put("type", kind)
            // The body travels as the encrypted text; media statuses get an empty
            // plaintext `text` and carry theirs as the caption.
            .put("text", if (kind == "text") text else "")
            .put("bg", if (kind == "text") bgHex else JSONObject.NULL)
            .put("caption", if (kind == "text") "" else text)
            // The media key and iv travel inside the encrypted plaintext.
            .put("media", media?.let {
                JSONObject().put("key", b64(it.key))
                    .put("iv", b64(it.iv ?: error("Story media must be in the website's format")))
                    .put("mime", it.mime)
                    .put("duration", if (it.durationMs > 0L) it.durationMs / 1000.0 else JSONObject.NULL)
            } ?: JSONObject.NULL)
        val plain = plaintext.toString().toByteArray(Charsets.UTF_8)

        // Bounded retry on `device_mismatch`: the audience is fetched
        // again before each attempt to encrypt.
        var lastMismatch = false
        repeat(3) {
            try {
                val now = Api.statusAudience()
                val devs = now.map { DirDevice(it.first, it.second, null) }
                val payloads = encryptFor(devs, plain, lenient = true)
                val r = Api.postStatus(kind, media?.url, payloads)
                val s = Story(
                    id = r.getInt("id"), userId = myUserId, kind = kind, text = text, media = media,
                    bgColor = color, createdAt = isoToMs(txt(r, "createdAt")),
                    expiresAt = isoToMs(txt(r, "expiresAt")))
                // Stored locally only after the server accepted the post.
                mutateStories { it.add(s) }
                return s
            } catch (e: ApiException) {
                // Only a 409 with exactly "device_mismatch" is retried; any other error propagates
                // at once.
                if (e.status == 409 && e.message == "device_mismatch") lastMismatch = true
                else throw e
            }
        }
        // Reached after three mismatches in a row.
        throw ApiException(409, "Devices keep changing, try again")
    }

}
