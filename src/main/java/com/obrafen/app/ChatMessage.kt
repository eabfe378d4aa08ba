/*
 * Models one chat message and converts it to and from a compact JSON object keyed by short codes.
 * It also picks a one-line preview string from its flags and type. toJson always writes the core
 * fields and writes optional ones only when they differ from their defaults. The companion's from
 * reads the same keys back and falls back to defaults when optional keys are absent.
 */
package com.obrafen.app

import org.json.JSONArray
import org.json.JSONObject

data class ChatMessage(
    val mid: String,
    val serverId: Int?,
    val convId: Int,
    val from: Int,
    val ts: Long,
    val type: String,            // text | system | call | file | sticker | voice
    val text: String,
    val replyToMid: String? = null,
    val status: String = "",
    val media: MediaRef? = null,
    val edited: Boolean = false,
    val deleted: Boolean = false,
    val reactions: Map<Int, String> = emptyMap(),
    val forwarded: Boolean = false,
    // View-once: one-time voice note or photo.
    val viewOnce: Boolean = false,
    val viewOnceOpened: Boolean = false,
    // @mentions: uids referenced in text.
    val mentions: List<Int> = emptyList(),
    // Portable rich content; Rich.label gives its preview text.
    val rich: String? = null,
    val linkPreview: String? = null,
    val expiresAt: Long = 0L,        // 0 = permanent
    val starred: Boolean = false,
    val votes: Map<Int, List<Int>> = emptyMap(),
    val album: String? = null
) {
    // Compact keys; optional fields are written only when set.
    fun toJson(): JSONObject = JSONObject()
        .put("i", mid).put("c", convId).put("f", from).put("t", ts)
        .put("y", type).put("x", text).put("st", status)
        .also {
            // Absent when null; from checks has("s") so a missing key restores null rather than 0.
            serverId?.let { sid -> it.put("s", sid) }
            replyToMid?.let { rid -> it.put("r", rid) }
            media?.let { m -> it.put("md", m.toJson()) }
            if (edited) it.put("ed", true)
            if (deleted) it.put("dl", true)
            if (forwarded) it.put("fw", true)
            if (viewOnce) it.put("vo", true)
            if (viewOnceOpened) it.put("vx", true)
            album?.let { id -> it.put("al", id) }
            if (mentions.isNotEmpty()) it.put("mn", JSONArray(mentions))
            rich?.let { r -> it.put("rc", r) }
            linkPreview?.let { l -> it.put("pv", l) }
            // Zero or negative values are omitted; on decode optLong yields 0 for a missing key,
            // matching the permanent default.
            if (expiresAt > 0) it.put("ex", expiresAt)
            if (starred) it.put("sr", true)
            // JSON object keys must be strings, so integer keys are stringified, e.g. {3: [1, 2]}
            // becomes {"3": [1, 2]}; from reverses this with toInt.
            if (votes.isNotEmpty()) it.put("vt", JSONObject().also { vo ->
                votes.forEach { (k, v) -> vo.put(k.toString(), JSONArray(v)) }
            })
            if (reactions.isNotEmpty()) {
                val rx = JSONObject()
                reactions.forEach { (k, v) -> rx.put(k.toString(), v) }
                it.put("rx", rx)
            }
        }

    /**
     * The first matching branch wins, so order matters: deleted overrides everything, and rich
     * content is labelled before any view-once check. For example, an opened view-once voice note
     * shows "Opened", not "🎤 Voice message".
     */
    fun preview(): String = when {
        deleted -> "🚫 Message deleted"
        type == "system" -> text
        rich != null -> Rich.label(rich)
        viewOnce && viewOnceOpened -> "Opened"
        viewOnce && type == "voice" -> "🎤 Voice message"
        viewOnce -> "📷 Photo"
        type == "call" -> text
        type == "sticker" -> "🙂 Sticker"
        type == "voice" -> "🎤 Voice message"
        // The == true comparison makes a null media fall through to the generic file branch; a
        // blank caption becomes "📷 Photo".
        type == "file" && media?.isImage() == true -> "📷 " + (text.ifBlank { "Photo" })
        type == "file" && media?.isVideo() == true -> "🎥 " + (text.ifBlank { "Video" })
        // Uses the media name, not the message text; null media or name gives "📎 File".
        type == "file" -> "📎 " + (media?.name ?: "File")
        else -> text
    }

    companion object {
        fun from(o: JSONObject): ChatMessage {
            val rx = mutableMapOf<Int, String>()
            // Each key is parsed with toInt, so a non-numeric key throws NumberFormatException.
            o.optJSONObject("rx")?.let { r ->
                r.keys().forEach { k -> rx[k.toInt()] = r.getString(k) }
            }
            // A missing "mn" array yields an empty list, matching the default that toJson omits.
            val mn = o.optJSONArray("mn")?.let { a ->
                (0 until a.length()).map { a.getInt(it) }
            } ?: emptyList()
            val vt = mutableMapOf<Int, List<Int>>()
            o.optJSONObject("vt")?.let { v ->
                v.keys().forEach { k ->
                    val a = v.getJSONArray(k)
                    // A missing array under a key throws, since getJSONArray is used instead of
                    // the opt variant.
                    vt[k.toInt()] = (0 until a.length()).map { a.getInt(it) }
                }
            }
            // The keys i, c, f and t are read with get methods, which throw JSONException when
            // missing; the boolean fields use optBoolean and become false when absent.
            return ChatMessage(
                mid = o.getString("i"),
                serverId = if (o.has("s")) o.getInt("s") else null,
                convId = o.getInt("c"),
                from = o.getInt("f"),
                ts = o.getLong("t"),
                type = o.txt("y", "text"),
                text = o.txt("x"),
                replyToMid = if (o.has("r")) o.getString("r") else null,
                status = o.txt("st"),
                media = if (o.has("md")) MediaRef.from(o.getJSONObject("md")) else null,
                edited = o.optBoolean("ed"),
                deleted = o.optBoolean("dl"),
                reactions = rx,
                forwarded = o.optBoolean("fw"),
                viewOnce = o.optBoolean("vo"),
                viewOnceOpened = o.optBoolean("vx"),
                mentions = mn,
                rich = o.str("rc"),
                linkPreview = o.str("pv"),
                expiresAt = o.optLong("ex"),
                starred = o.optBoolean("sr"),
                votes = vt,
                album = o.str("al")
            )
        }
    }
}
