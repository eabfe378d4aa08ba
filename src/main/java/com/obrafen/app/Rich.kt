package com.obrafen.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Rich message payloads: small JSON objects describing a location, a contact or a poll. Incoming payloads are
 * validated against strict allowlists before use.
 */
object Rich {

    /**
     * Three to twenty characters, starting with a letter; only letters, digits and underscore
     * follow.
     */
    private val USER = Regex("^[A-Za-z][A-Za-z0-9_]{2,19}\$")
    /**
     * Accepts only inline base64 data URIs for four raster types, with the body capped at 90000
     * characters.
     */
    private val IMAGE = Regex("^data:image/(jpeg|png|webp|gif);base64,[A-Za-z0-9+/=]{1,90000}\$")
    private val URL = Regex("https?://[^\\s<>\"']+[^\\s<>\"'.,;:!?)\\]]")

    fun location(lat: Double, lng: Double): String =
        JSONObject().put("type", "location").put("lat", round5(lat)).put("lng", round5(lng)).toString()

    fun contact(username: String, displayName: String): String =
        JSONObject().put("type", "contact").put("username", username).put("displayName", displayName).toString()

    fun poll(question: String, options: List<String>, multi: Boolean): String =
        JSONObject().put("type", "poll").put("q", question.take(200))
            .put("options", org.json.JSONArray(options.take(12).map { it.take(100) }))
            .put("multi", multi).toString()

    /**
     * Keeps five decimals, e.g. 51.5074123 → round(5150741.23) = 5150741 → 51.50741.
     */
    private fun round5(v: Double): Double = Math.round(v * 100000) / 100000.0

    /** OpenStreetMap link for the given coordinates. */
    fun mapUrl(lat: Double, lng: Double): String =
        "https://www.openstreetmap.org/?mlat=$lat&mlon=$lng#map=16/$lat/$lng"

    /** Plain-text rendering of a rich payload; empty if it can't be parsed or has an unknown type. */
    fun fallbackText(rich: String): String {
        val o = runCatching { JSONObject(rich) }.getOrNull() ?: return ""
        return when (o.optString("type")) {
            "location" -> "📍 My location: ${mapUrl(o.optDouble("lat"), o.optDouble("lng"))}"
            "contact" -> "👤 Contact: ${o.optString("displayName")} (@${o.optString("username")})"
            "poll" -> {
                // A missing options array yields the question line alone.
                val opts = o.optJSONArray("options")
                "📊 Poll: ${o.optString("q")}\n" + (0 until (opts?.length() ?: 0))
                    .joinToString("\n") { "${it + 1}. ${o.getJSONArray("options").getString(it)}" }
            }
            else -> ""
        }
    }

    /** Compact chat-list label for a rich message. */
    fun label(rich: String?): String {
        // A null payload parses as "", which fails and returns "".
        val o = runCatching { JSONObject(rich ?: "") }.getOrNull() ?: return ""
        return when (o.optString("type")) {
            "location" -> "📍 Location"
            "contact" -> "👤 Contact: ${o.optString("displayName")}"
            "poll" -> "📊 Poll: ${o.optString("q")}"
            else -> ""
        }
    }

    class Poll(val question: String, val options: List<String>, val multi: Boolean)

    fun pollOf(rich: String?): Poll? {
        val o = runCatching { JSONObject(rich ?: "") }.getOrNull() ?: return null
        if (o.optString("type") != "poll") return null
        val arr = o.optJSONArray("options") ?: return null
        return Poll(o.optString("q"), (0 until arr.length()).map { arr.optString(it) }, o.optBoolean("multi"))
    }

    /**
     * Validates a rich payload and returns its normalized JSON, or null if it is invalid.
     */
    fun cleanRich(o: JSONObject?): String? {
        o ?: return null
        return when (o.optString("type")) {
            "location" -> {
                // A NaN default lets the check below reject missing or non-numeric coordinates.
                val lat = o.optDouble("lat", Double.NaN); val lng = o.optDouble("lng", Double.NaN)
                if (lat.isNaN() || lng.isNaN() || lat !in -90.0..90.0 || lng !in -180.0..180.0) null
                else location(lat, lng)
            }
            "contact" -> {
                val username = o.optString("username")
                if (!USER.matches(username)) null
                else contact(username, o.optString("displayName", username).take(50).ifBlank { username })
            }
            "poll" -> {
                val q = o.optString("q").take(200)
                val opts = o.optJSONArray("options")
                // Only the first 12 entries are read and blanks are dropped afterwards. With no
                // array the range is empty, so opts!! is not reached.
                val clean = (0 until minOf(opts?.length() ?: 0, 12))
                    .map { opts!!.optString(it).take(100) }.filter { it.isNotBlank() }
                // A poll needs a non-blank question and at least two non-blank options.
                if (q.isBlank() || clean.size < 2) null else poll(q, clean, o.optBoolean("multi"))
            }
            else -> null
        }
    }

    /** Validates link-preview metadata; the image is kept only if it is an inline data URI. */
    fun cleanPreview(o: JSONObject?): String? {
        o ?: return null
        val url = o.optString("url")
        if ((!url.startsWith("https://") && !url.startsWith("http://")) || url.length > 2000) return null
        val title = o.optString("title").take(120)
        val site = o.optString("site").take(80)
        // At least one of title or site must be non-blank.
        if (title.isBlank() && site.isBlank()) return null
        val image = o.optString("image").let { if (IMAGE.matches(it)) it else null }
        return JSONObject().put("url", url).put("title", title)
            .put("description", o.optString("description").take(200)).put("site", site)
            .apply { if (image != null) put("image", image) }.toString()
    }

    /** First bare http(s) URL in a message body, if any. */
    fun firstUrl(text: String): String? = URL.find(text)?.value
}
