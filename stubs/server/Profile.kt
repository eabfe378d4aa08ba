// Stand-in for the app's server (used by the tests and the start command): the profile and its
// preferences (server.md 2.4-2.8, 2.11, 2.12), the avatar presets (12.4) and the policy pages (12.6).
package com.obrafen.stub

import io.javalin.Javalin
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The preset avatars: plain placeholder pictures, one solid shape each in a colour of its own. */
object AvatarPresets {
    private val colors = listOf(
        "Red" to Color(229, 57, 53), "Orange" to Color(251, 140, 0), "Yellow" to Color(253, 216, 53),
        "Green" to Color(67, 160, 71), "Teal" to Color(0, 137, 123), "Blue" to Color(30, 136, 229),
        "Indigo" to Color(57, 73, 171), "Purple" to Color(142, 36, 170), "Pink" to Color(216, 27, 96),
        "Brown" to Color(109, 76, 65), "Grey" to Color(117, 117, 117), "Black" to Color(33, 33, 33),
    )

    val count: Int get() = colors.size
    fun title(id: Int): String = colors[id - 1].first
    fun path(id: Int): String = "/static/avatarpreset-%02d.png".format(id)

    /** File name ("avatarpreset-03.png") to PNG bytes, drawn once: a light ground with a disc of the colour. */
    val images: Map<String, ByteArray> by lazy {
        colors.indices.associate { i ->
            val img = BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            g.color = Color(236, 239, 241)
            g.fillRect(0, 0, 128, 128)
            g.color = colors[i].second
            g.fillOval(16, 16, 96, 96)
            g.dispose()
            val out = ByteArrayOutputStream()
            ImageIO.write(img, "png", out)
            path(i + 1).substringAfterLast('/') to out.toByteArray()
        }
    }
}

private val PRIVACY = setOf("everyone", "friends", "nobody")

fun profileRoutes(app: Javalin, state: State) {
    // 2.4
    app.post("/api/profile/notification-mode") { ctx ->
        val mode = ctx.jsonBody().optString("mode")
        if (mode != "normal" && mode != "private") throw ApiError(400, "mode must be normal or private")
        synchronized(state) { state.caller(ctx).user.notificationMode = mode }
        ctx.reply(JSONObject().put("ok", true))
    }

    // 2.5: one JPEG part "avatar", kept and served without auth at avatar_url.
    app.post("/api/profile/avatar") { ctx ->
        val bytes = ctx.uploadedFile("avatar")?.content()?.use { it.readBytes() } ?: throw ApiError(400, "avatar missing")
        if (bytes.size < 3 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) throw ApiError(400, "The picture must be a JPEG")
        val url = synchronized(state) {
            val u = state.caller(ctx).user
            "/avatars/${state.randomHex(16)}.jpg".also { state.blobs[it] = bytes; u.avatarUrl = it }
        }
        ctx.reply(JSONObject().put("avatar_url", url))
    }

    // 2.6
    app.delete("/api/profile/avatar") { ctx ->
        synchronized(state) { state.caller(ctx).user.avatarUrl = null }
        ctx.reply(JSONObject().put("ok", true))
    }

    // 2.7
    app.get("/api/profile/avatar-presets") { ctx ->
        synchronized(state) { state.caller(ctx) }
        val arr = JSONArray()
        for (id in 1..AvatarPresets.count) {
            arr.put(JSONObject().put("id", id).put("thumb_url", AvatarPresets.path(id)).put("title", AvatarPresets.title(id)))
        }
        ctx.reply(JSONObject().put("avatars", arr))
    }

    // 2.8
    app.post("/api/profile/avatar-preset") { ctx ->
        val id = ctx.jsonBody().optInt("id", 0)
        if (id !in 1..AvatarPresets.count) throw ApiError(404, "No such picture")
        synchronized(state) { state.caller(ctx).user.avatarUrl = AvatarPresets.path(id) }
        ctx.reply(JSONObject().put("ok", true))
    }

    // 2.11
    app.get("/api/prefs/privacy") { ctx ->
        val u = synchronized(state) { state.caller(ctx).user }
        ctx.reply(JSONObject().put("lastSeen", u.lastSeenPrivacy).put("photo", u.photoPrivacy))
    }

    // 2.12: either or both.
    app.put("/api/prefs/privacy") { ctx ->
        val body = ctx.jsonBody()
        val lastSeen = body.optString("lastSeen").takeIf { body.has("lastSeen") }
        val photo = body.optString("photo").takeIf { body.has("photo") }
        if ((lastSeen != null && lastSeen !in PRIVACY) || (photo != null && photo !in PRIVACY)) {
            throw ApiError(400, "Use everyone, friends or nobody")
        }
        synchronized(state) {
            val u = state.caller(ctx).user
            lastSeen?.let { u.lastSeenPrivacy = it }
            photo?.let { u.photoPrivacy = it }
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    // 12.4 and 9.7: the pictures, no auth.
    app.get("/static/{file}") { ctx ->
        val bytes = AvatarPresets.images[ctx.pathParam("file")] ?: throw ApiError(404, "Not found")
        ctx.contentType("image/png").result(bytes)
    }
    app.get("/avatars/{file}") { ctx ->
        val bytes = synchronized(state) { state.blobs[ctx.path()] } ?: throw ApiError(404, "Not found")
        ctx.contentType("image/jpeg").result(bytes)
    }

    // 12.6: opened in the browser; any page will do.
    for (page in listOf("terms" to "Terms of service", "privacy" to "Privacy policy")) {
        app.get("/${page.first}.html") { ctx ->
            ctx.contentType("text/html").result("<!doctype html><title>${page.second}</title><h1>${page.second}</h1>" +
                "<p>A stand-in page of the test server.</p>")
        }
    }
}
