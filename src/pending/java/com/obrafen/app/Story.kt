package com.obrafen.app

import org.json.JSONObject

/**
 * One story, serialized to JSON with short keys. Viewer state ([viewed], [views], [muted])
 * is not part of the JSON.
 */
data class Story(
    val id: Int,
    val userId: Int,
    val kind: String,
    val text: String,
    val media: MediaRef?,
    val color: Int,
    val createdAt: Long,
    val expiresAt: Long,
    val viewed: Boolean = false,
    val views: Int = 0,
    val muted: Boolean = false
) {
    /**
     * The "md" key is written only when media is present, so a null media leaves it absent.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("u", userId).put("k", kind).put("x", text)
        .put("bg", color).put("c", createdAt).put("e", expiresAt)
        .apply { media?.let { put("md", it.toJson()) } }

    companion object {
        /**
         * Missing "id", "u", "k", "c" or "e" throws. A missing "bg" gives 0 and a missing "md"
         * gives null. Viewer fields always take their defaults.
         */
        fun from(o: JSONObject) = Story(
            id = o.getInt("id"), userId = o.getInt("u"),
            kind = o.getString("k"), text = o.txt("x"),
            media = o.optJSONObject("md")?.let { MediaRef.from(it) },
            color = o.optInt("bg"), createdAt = o.getLong("c"), expiresAt = o.getLong("e")
        )
    }
}
