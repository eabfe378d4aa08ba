// Stand-in for the app's server, used only by the tests (never shipped in the app).
// 12.2, 12.3: the GIF search proxy, over a small set made here (one solid shape each, colours apart).
package com.obrafen.stub

import io.javalin.Javalin
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object GifData {
    class Gif(val id: String, val word: String, val color: Color, val round: Boolean)

    private val words = listOf("hello", "yes", "no", "happy", "sad", "wow", "party", "cat", "dog", "love", "thanks", "bye")
    val all: List<Gif> = words.mapIndexed { i, w -> Gif("g${i + 1}", w, Color.getHSBColor(i / words.size.toFloat(), 0.8f, 0.9f), i % 2 == 0) }

    /** Id to GIF bytes, 48×48, built once. */
    val bytes: Map<String, ByteArray> by lazy {
        all.associate { g ->
            val img = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
            val gr = img.createGraphics()
            gr.color = Color.WHITE; gr.fillRect(0, 0, 48, 48)
            gr.color = g.color
            if (g.round) gr.fillOval(4, 4, 40, 40) else gr.fillRect(6, 6, 36, 36)
            gr.dispose()
            val out = ByteArrayOutputStream()
            ImageIO.write(img, "gif", out)
            g.id to out.toByteArray()
        }
    }

    /** A blank query gives them all; otherwise those whose word holds it. */
    fun search(q: String): List<Gif> = all.filter { q.isBlank() || it.word.contains(q.trim().lowercase()) }
}

fun gifRoutes(app: Javalin) {
    GifData.bytes // generate at startup
    val page = 8
    app.get("/api/gifs") { ctx ->
        val offset = (ctx.queryParam("offset") ?: "0").toIntOrNull()?.coerceAtLeast(0) ?: 0
        val found = GifData.search(ctx.queryParam("q").orEmpty())
        val arr = JSONArray()
        for (g in found.drop(offset).take(page)) {
            arr.put(JSONObject().put("id", g.id).put("w", 48).put("h", 48).put("title", g.word)
                .put("thumb", "/api/gifs/media?u=${g.id}&t=1").put("file", "/api/gifs/media?u=${g.id}"))
        }
        val next = if (offset + page < found.size) offset + page else null
        ctx.reply(JSONObject().put("results", arr).put("next", next ?: JSONObject.NULL))
    }
    app.get("/api/gifs/media") { ctx ->
        val b = GifData.bytes[ctx.queryParam("u")] ?: throw ApiError(404, "No such GIF")
        ctx.contentType("image/gif").result(b)
    }
}
