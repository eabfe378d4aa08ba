package com.obrafen.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Plain-text export of a convo (WhatsApp-style), built from the given
 * transcript. Rich content is flattened: deleted messages show placeholders,
 * locations become map links, polls fall back to their inline text, and
 * media/voice/files are noted but not included.
 */
object ChatExport {
    /**
     * Times are shown in the device's current zone, not UTC.
     */
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())

    private fun textOf(m: ChatMessage): String {
        if (m.deleted) return "(this message was deleted)"
        m.rich?.let { j ->
            val o = runCatching { JSONObject(j) }.getOrNull()
            // Rich content takes precedence over the deleted-check-free type and media checks
            // below. If the JSON fails to parse, o is null and the else branch labels the raw
            // string.
            return when (o?.optString("type")) {
                "location" -> "📍 Location: " + Rich.mapUrl(o!!.optDouble("lat"), o.optDouble("lng"))
                // poll: use its plain fallback text
                "poll" -> Rich.fallbackText(j)
                else -> Rich.label(j)
            }
        }
        if (m.type == "sticker") return "(sticker)"
        if (m.type == "voice") return "(voice message, not included)"
        m.media?.let { return "(${it.name}, not included)" + if (m.text.isNotBlank()) " ${m.text}" else "" }
        return m.text
    }

    fun build(title: String, messages: List<ChatMessage>, nameOf: (ChatMessage) -> String): String {
        val sb = StringBuilder()
        sb.append("Chat with ").append(title).append('\n')
        sb.append("Exported from Obrafen on ").append(fmt.format(Instant.now())).append('\n')
        sb.append("Pictures, videos and files are not included.\n\n")
        // sortedBy is stable, so messages with equal timestamps keep their input order.
        for (m in messages.sortedBy { it.ts }) {
            if (m.type == "system" || m.type == "call") continue
            val body = textOf(m).lines()
            val time = fmt.format(Instant.ofEpochMilli(m.ts))
            val who = nameOf(m)
            val edited = if (m.edited) " (edited)" else ""
            // The edited marker follows only the first line. Any further lines of a multi-line
            // body go out bare, with no timestamp or sender.
            sb.append('[').append(time).append("] ").append(who).append(": ").append(body.firstOrNull() ?: "")
                .append(edited).append('\n')
            body.drop(1).forEach { sb.append(it).append('\n') }
        }
        return sb.toString()
    }
}
