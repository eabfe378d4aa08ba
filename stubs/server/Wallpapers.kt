// Stand-in for the app's server, used only by the tests (never shipped in the app).
// Start: StubServer.start() registers these routes via wallpaperRoutes(app).
package com.obrafen.stub

import io.javalin.Javalin
import io.javalin.http.Context
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.Random
import javax.imageio.ImageIO

class Wallpaper(val id: Int, val title: String, val category: String, val trending: Int) {
    val imageUrl: String get() = "/img/wp/$id.jpg"
    val thumbUrl: String get() = "/img/wp/$id-thumb.jpg"

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("image_url", imageUrl)
        .put("thumb_url", thumbUrl)
        .put("category", category)
}

object WallpaperData {
    val categories = listOf("Nature", "Abstract", "City", "Space")
    private val colors = listOf(Color(46, 125, 50), Color(142, 36, 170), Color(96, 125, 139), Color(26, 35, 126))

    /** 32 wallpapers, 8 per category; trending score is a fixed function of the id. */
    val all: List<Wallpaper> = (1..32).map { id ->
        val cat = categories[(id - 1) % categories.size]
        val n = (id - 1) / categories.size + 1
        Wallpaper(id, "$cat $n", cat, (id * 37) % 101)
    }

    /** File name ("3.jpg", "3-thumb.jpg") to JPEG bytes, built once. */
    val images: Map<String, ByteArray> by lazy {
        val full = categories.indices.map { jpeg(360, 640, colors[it]) }
        val thumb = categories.indices.map { jpeg(90, 160, colors[it]) }
        val m = HashMap<String, ByteArray>()
        for (w in all) {
            val c = categories.indexOf(w.category)
            m["${w.id}.jpg"] = full[c]
            m["${w.id}-thumb.jpg"] = thumb[c]
        }
        m
    }

    private fun jpeg(w: Int, h: Int, color: Color): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = color
        g.fillRect(0, 0, w, h)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "jpg", out)
        return out.toByteArray()
    }

    fun byId(id: Int): Wallpaper? = all.firstOrNull { it.id == id }

    /** Filter, order and cut one page. Returns the page and whether more items follow. */
    fun query(limit: Int, page: Int, seed: String, category: String?, q: String?, sort: String?): Pair<List<Wallpaper>, Boolean> {
        var list = all.filter { w ->
            (category.isNullOrBlank() || w.category.equals(category, ignoreCase = true)) &&
                (q.isNullOrBlank() || w.title.contains(q, ignoreCase = true) || w.category.contains(q, ignoreCase = true))
        }
        list = if (sort == "trending") {
            list.sortedWith(compareByDescending<Wallpaper> { it.trending }.thenBy { it.id })
        } else {
            list.toMutableList().also { it.shuffle(Random(seed.hashCode().toLong())) }
        }
        val from = ((page - 1).toLong() * limit).coerceAtMost(list.size.toLong()).toInt()
        val to = (from + limit).coerceAtMost(list.size)
        return list.subList(from, to) to (to < list.size)
    }

    /** Wallpaper of the day: day number modulo the data set size. */
    fun featured(day: Long = LocalDate.now().toEpochDay()): Wallpaper = all[Math.floorMod(day, all.size.toLong()).toInt()]
}

private fun Context.json(text: String) {
    contentType("application/json").result(text)
}

private fun Context.bad(message: String) {
    status(400).json(JSONObject().put("error", message).toString())
}

fun wallpaperRoutes(app: Javalin) {
    val data = WallpaperData
    data.images // generate the placeholders at startup

    app.get("/api/wallpapers") { ctx ->
        val limit = (ctx.queryParam("limit") ?: "20").toIntOrNull()
        val page = (ctx.queryParam("page") ?: "1").toIntOrNull()
        if (limit == null || limit < 1 || page == null || page < 1) {
            ctx.bad("bad limit or page")
            return@get
        }
        val (items, hasMore) = data.query(
            limit, page, ctx.queryParam("seed") ?: "",
            ctx.queryParam("category"), ctx.queryParam("q"), ctx.queryParam("sort"),
        )
        val arr = JSONArray()
        items.forEach { arr.put(it.toJson()) }
        ctx.json(JSONObject().put("wallpapers", arr).put("hasMore", hasMore).toString())
    }

    app.get("/api/wallpapers/categories") { ctx ->
        val arr = JSONArray()
        data.categories.forEach { arr.put(JSONObject().put("category", it)) }
        ctx.json(arr.toString())
    }

    app.get("/api/wallpapers/featured") { ctx ->
        ctx.json(data.featured().toJson().toString())
    }

    app.get("/api/wallpapers/by-ids") { ctx ->
        val arr = JSONArray()
        (ctx.queryParam("ids") ?: "").split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .mapNotNull { data.byId(it) }
            .forEach { arr.put(it.toJson()) }
        ctx.json(arr.toString())
    }

    app.get("/img/wp/{file}") { ctx ->
        val bytes = data.images[ctx.pathParam("file")]
        if (bytes == null) {
            ctx.status(404).json(JSONObject().put("error", "not found").toString())
        } else {
            ctx.contentType("image/jpeg").result(bytes)
        }
    }

    app.get("/w/{id}") { ctx ->
        val w = ctx.pathParam("id").toIntOrNull()?.let { data.byId(it) }
        if (w == null) {
            ctx.status(404).contentType("text/html").result("<!doctype html><html><body><p>Not found</p></body></html>")
        } else {
            ctx.contentType("text/html").result(
                "<!doctype html><html><head><title>${w.title}</title></head>" +
                    "<body><h1>${w.title}</h1><p>${w.category}</p><img src=\"${w.imageUrl}\" alt=\"${w.title}\"></body></html>"
            )
        }
    }
}
