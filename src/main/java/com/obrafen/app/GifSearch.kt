package com.obrafen.app

import java.net.URLEncoder
import org.json.JSONObject

/* Searches GIFs through the backend proxy and returns the results
 *  with the offset of the next page, if any. */
internal suspend fun gifSearch(q: String, offset: Int): Pair<List<GifItem>, Int?> {
    // The query is URL-encoded so spaces and symbols survive.
    val body = Api.request("GET", "/api/gifs?q=${URLEncoder.encode(q, "UTF-8")}&offset=$offset")
    val obj = JSONObject(body)
    val arr = obj.getJSONArray("results")
    val gifs = (0 until arr.length()).map { i ->
        val item = arr.getJSONObject(i)
        GifItem(item.getString("id"), item.getInt("w"), item.getInt("h"),
            item.getString("thumb"), item.getString("file"))
    }
    // A null "next" means no further page; otherwise it is the next offset.
    return gifs to (if (obj.isNull("next")) null else obj.optInt("next"))
}
