// Stand-in for the app's server (used by the tests and the start command): encrypted blob storage of
// server.md 9 (chunked file uploads, thumbnails, voice) and serving the blobs back, with Range.
package com.obrafen.stub

import io.javalin.Javalin
import io.javalin.http.Context
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/** A chunked upload between init and complete. */
class Upload(val userId: Int, val totalChunks: Int) {
    val chunks = HashMap<Int, ByteArray>()
}

/** The URL shape the client accepts (MediaRef.safeUrl). */
val FILE_URL = Regex("^/uploads/(voice|files|thumbnails)/[A-Za-z0-9_-]+\\.enc$")
const val MAX_UPLOAD = 2L * 1024 * 1024 * 1024
const val MAX_CHUNK = 2 * 1024 * 1024

/** Keeps [bytes] under a new unguessable id; returns its URL. Hold the state lock. */
private fun State.store(folder: String, bytes: ByteArray): String {
    val url = "/uploads/$folder/${randomHex(16)}.enc"
    blobs[url] = bytes
    return url
}

/** The one part of a multipart body named [field], as bytes. */
private fun Context.part(field: String): ByteArray =
    uploadedFile(field)?.content()?.use { it.readBytes() } ?: throw ApiError(400, "$field missing")

fun fileRoutes(app: Javalin, state: State) {
    // 9.1
    app.post("/api/files/init") { ctx ->
        val b = ctx.jsonBody()
        val total = b.optInt("totalChunks", 0)
        if (total < 1) throw ApiError(400, "totalChunks must be at least 1")
        if (b.optLong("fileSize", -1) !in 0..MAX_UPLOAD) throw ApiError(400, "File too large")
        val id = synchronized(state) {
            val me = state.caller(ctx).user.id
            state.randomHex(16).also { state.uploads[it] = Upload(me, total) }
        }
        ctx.reply(JSONObject().put("uploadId", id))
    }

    // 9.2: a re-sent index overwrites.
    app.post("/api/files/chunk/{uploadId}/{index}") { ctx ->
        val index = ctx.pathParam("index").toIntOrNull() ?: throw ApiError(400, "bad index")
        val bytes = ctx.bodyAsBytes()
        if (bytes.size > MAX_CHUNK) throw ApiError(413, "Chunk too large")
        synchronized(state) {
            val me = state.caller(ctx).user.id
            val up = state.uploads[ctx.pathParam("uploadId")]?.takeIf { it.userId == me } ?: throw ApiError(404, "No such upload")
            if (index !in 0 until up.totalChunks) throw ApiError(400, "Chunk index out of range")
            up.chunks[index] = bytes
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    // 9.3
    app.post("/api/files/complete/{uploadId}") { ctx ->
        val url = synchronized(state) {
            val me = state.caller(ctx).user.id
            val id = ctx.pathParam("uploadId")
            val up = state.uploads[id]?.takeIf { it.userId == me } ?: throw ApiError(404, "No such upload")
            if ((0 until up.totalChunks).any { it !in up.chunks }) throw ApiError(400, "A chunk is missing")
            val all = ByteArrayOutputStream()
            (0 until up.totalChunks).forEach { all.write(up.chunks.getValue(it)) }
            state.uploads.remove(id)
            state.store("files", all.toByteArray())
        }
        ctx.reply(JSONObject().put("url", url))
    }

    // 9.4 and 9.5: one multipart part each.
    app.post("/api/files/thumbnail") { ctx ->
        val bytes = ctx.part("thumbnail")
        val url = synchronized(state) { state.caller(ctx); state.store("thumbnails", bytes) }
        ctx.reply(JSONObject().put("url", url))
    }
    app.post("/api/voice") { ctx ->
        val bytes = ctx.part("audio")
        val url = synchronized(state) { state.caller(ctx); state.store("voice", bytes) }
        ctx.reply(JSONObject().put("url", url))
    }

    // 9.6: no auth; `Range: bytes=a-b` (or a-) answers 206 with exactly those bytes.
    app.get("/uploads/{folder}/{name}") { ctx ->
        val bytes = synchronized(state) { state.blobs[ctx.path()] } ?: throw ApiError(404, "Not found")
        val range = ctx.header("Range")?.let { Regex("^bytes=(\\d+)-(\\d*)$").find(it.trim()) }
        ctx.header("Accept-Ranges", "bytes").contentType("application/octet-stream")
        if (range == null) {
            ctx.result(bytes)
            return@get
        }
        val from = range.groupValues[1].toLong()
        val to = range.groupValues[2].toLongOrNull()?.coerceAtMost(bytes.size - 1L) ?: (bytes.size - 1L)
        if (from >= bytes.size || from > to) {
            ctx.status(416).header("Content-Range", "bytes */${bytes.size}")
            return@get
        }
        ctx.status(206).header("Content-Range", "bytes $from-$to/${bytes.size}")
            .result(bytes.copyOfRange(from.toInt(), to.toInt() + 1))
    }
}
