/*
 * Converts one story to and from a compact JSON object whose short keys must match in both
 * directions. Viewer fields are left at their defaults on read. STORY_COLORS holds two-color
 * background palettes.
 */
package com.obrafen.app

import androidx.compose.ui.graphics.Color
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
     * Media is written under md only when present, so a story without media comes back from from
     * with media null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("u", userId).put("k", kind).put("x", text)
        .put("bg", color).put("c", createdAt).put("e", expiresAt)
        .apply { media?.let { put("md", it.toJson()) } }

    companion object {
        /**
         * The keys id, u, k, c and e are read with getters that throw JSONException when missing,
         * while a missing md or bg falls back to null or 0.
         */
        fun from(o: JSONObject) = Story(
            id = o.getInt("id"), userId = o.getInt("u"),
            kind = o.getString("k"), text = o.txt("x"),
            media = o.optJSONObject("md")?.let { MediaRef.from(it) },
            color = o.optInt("bg"), createdAt = o.getLong("c"), expiresAt = o.getLong("e")
        )
    }
}

/** Story background palettes. */
val STORY_COLORS: List<List<Color>> = listOf(
    listOf(Lc.blue, Color(0xFF1A5CFF)),
    listOf(Color(0xFF8E2DE2), Color(0xFF4A00E0)),
    listOf(Color(0xFFFF512F), Color(0xFFDD2476)),
    listOf(Color(0xFF11998E), Color(0xFF38EF7D)),
    listOf(Color(0xFFF7971E), Color(0xFFFFD200)),
    listOf(Color(0xFF232526), Color(0xFF414345)),
)
