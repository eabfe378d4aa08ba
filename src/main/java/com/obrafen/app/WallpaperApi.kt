/*
 * Fetches pages of wallpapers, category names and a featured wallpaper from a JSON HTTP API. Each
 * public call builds a path and reaches the network through download, which prefixes relative
 * paths with BASE_URL and runs the blocking bytes GET on the IO dispatcher; json then decodes the
 * body as UTF-8 before it is parsed.
 */
package com.obrafen.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Client for the /api/wallpapers endpoints. */
object WallpaperApi {
    /**
     * Volatile so a host set on one thread is used by requests made on others.
     */
    @Volatile var BASE_URL = "https://wallpapers.example"

    private suspend fun json(path: String): String = String(download(path), Charsets.UTF_8)

    suspend fun list(category: String?, seed: String, page: Int, limit: Int, q: String? = null, sort: String? = null): WallpaperPage {
        // Example: limit 20, page 2 and seed "a b" yield limit=20&page=2&seed=a+b.
        val sb = StringBuilder("/api/wallpapers?limit=$limit&page=$page&seed=${java.net.URLEncoder.encode(seed, "UTF-8")}")
        if (category != null) sb.append("&category=${java.net.URLEncoder.encode(category, "UTF-8")}")
        // A null or blank q adds nothing; otherwise it is trimmed, then encoded.
        if (!q.isNullOrBlank()) sb.append("&q=${java.net.URLEncoder.encode(q.trim(), "UTF-8")}")
        if (sort != null) sb.append("&sort=$sort")
        val body = json(sb.toString())
        val o = JSONObject(body)
        val arr = o.getJSONArray("wallpapers")
        val items = (0 until arr.length()).map { parseWallpaper(arr.getJSONObject(it)) }
        // A missing hasMore reads as false.
        return WallpaperPage(items, o.optBoolean("hasMore"))
    }

    suspend fun categories(): List<String> {
        val arr = JSONArray(json("/api/wallpapers/categories"))
        return (0 until arr.length()).map { arr.getJSONObject(it).getString("category") }
    }

    suspend fun featured(): Wallpaper = parseWallpaper(JSONObject(json("/api/wallpapers/featured")))

    /** Blocking GET of the full response body; always disconnects afterwards. */
    private fun bytes(url: String): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000; c.readTimeout = 20_000
        c.useCaches = false
        try {
            // An error status makes inputStream throw, and finally still disconnects.
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }

    /** Relative paths are resolved against the API host. */
    suspend fun download(path: String): ByteArray = withContext(Dispatchers.IO) {
        // Any path beginning with "http", https included, is used unchanged.
        val url = if (path.startsWith("http")) path else "$BASE_URL$path"
        bytes(url)
    }
}
