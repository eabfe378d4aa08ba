package com.obrafen.app

import org.json.JSONObject

/** A reference to one attached file inside a message payload. */
data class MediaRef(
    val url: String,            // "/uploads/<kind>/<id>.enc"
    val key: ByteArray,         // AES-256-GCM key for the blob
    val name: String,
    val size: Long,
    val mime: String,
    val durationMs: Long = 0,
    val thumbUrl: String? = null,
    val thumbKey: ByteArray? = null,
    val w: Int = 0,
    val h: Int = 0,             // image / video-frame pixel dimensions
    val iv: ByteArray? = null,  // legacy whole-blob GCM nonce; null = LM segments
    val thumbIv: ByteArray? = null,
    val hd: Boolean = false     // serialized as "q": 1
) {
    fun isImage() = mime.startsWith("image/")
    fun isVideo() = mime.startsWith("video/")
    /**
     * A stored iv selects openLegacy. Without one the blob is in the segmented format.
     */
    val isLegacy get() = iv != null

    /**
     * Optional fields are written only when set, so from() turns absent keys back into null, and
     * hd back into false.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("u", url).put("k", b64(key)).put("n", name).put("z", size)
        .put("y", mime).put("d", durationMs).put("w", w).put("h", h)
        .apply {
            if (thumbUrl != null) put("th", thumbUrl)
            if (thumbKey != null) put("tk", b64(thumbKey))
            if (iv != null) put("iv", b64(iv))
            if (thumbIv != null) put("tiv", b64(thumbIv))
            if (hd) put("q", 1)
        }

    // Byte arrays compare by content through the serialized form.
    override fun equals(other: Any?) =
        other is MediaRef && toJson().toString() == other.toJson().toString()

    /**
     * Hashes the same serialized form that equals compares, so equal refs hash alike.
     */
    override fun hashCode() = toJson().toString().hashCode()

    companion object {
        // Only upload blob paths are accepted; ids are base64url (may contain - and _).
        private val URL_OK = Regex("^/uploads/(voice|files|thumbnails)/[A-Za-z0-9_-]+\\.enc$")
        // Accepts only the three upload folders and an id without dots or slashes, so absolute
        // URLs and path tricks fail.
        fun safeUrl(u: String) = URL_OK.matches(u)

        // u and k are required and throw JSONException when absent. Numeric fields fall back to 0,
        // and name and mime get the defaults passed to txt.
        fun from(o: JSONObject) = MediaRef(
            url = o.getString("u"),
            key = unb64(o.getString("k")),
            name = o.txt("n", "file"),
            size = o.optLong("z"),
            mime = o.txt("y", "application/octet-stream"),
            durationMs = o.optLong("d"),
            thumbUrl = if (o.has("th")) o.getString("th") else null,
            thumbKey = if (o.has("tk")) unb64(o.getString("tk")) else null,
            w = o.optInt("w"),
            h = o.optInt("h"),
            iv = if (o.has("iv")) unb64(o.getString("iv")) else null,
            thumbIv = if (o.has("tiv")) unb64(o.getString("tiv")) else null,
            hd = o.optInt("q") == 1)
    }
}
