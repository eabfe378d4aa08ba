// Stand-in for the app's server, used only by the tests (never shipped in the app).
// 12.5: app updates. release.json names the newest build and the download it serves, a small
// placeholder file whose sha256 is computed here. It serves the app's own build (no update)
// unless a test sets another through StubServer.release.
package com.obrafen.stub

import io.javalin.Javalin
import org.json.JSONObject
import java.security.MessageDigest

/** One published build: [bytes] is the placeholder download; [sha256] is what release.json claims (its real hash unless given). */
class AppRelease(
    val versionName: String,
    val versionCode: Int,
    val notes: String? = null,
    val bytes: ByteArray = "Obrafen $versionName ($versionCode), a placeholder build.\n".repeat(1000).toByteArray(),
    sha256: String? = null,
) {
    val file = "obrafen-$versionCode.apk"
    val sha256: String = sha256 ?: MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun toJson(): JSONObject {
        val f = JSONObject().put("file", file).put("size", bytes.size).put("sha256", sha256)
        return JSONObject().put("versionName", versionName).put("versionCode", versionCode)
            .put("notes", notes ?: JSONObject.NULL).put("arm64", f).put("armv7", f)
    }

    companion object {
        /** The app's own build (versionCode 149, shown as 0.96): no update. */
        val CURRENT = AppRelease("0.96", 149)
    }
}

fun updateRoutes(app: Javalin, release: () -> AppRelease) {
    app.get("/app/v2/release.json") { ctx -> ctx.contentType("application/json").result(release().toJson().toString()) }

    // `Range: bytes=a-` resumes a cut download (206); past the end answers 416.
    app.get("/app/v2/downloads/{file}") { ctx ->
        val r = release()
        if (ctx.pathParam("file") != r.file) throw ApiError(404, "Not found")
        val bytes = r.bytes
        ctx.header("Accept-Ranges", "bytes").contentType("application/vnd.android.package-archive")
        val from = ctx.header("Range")?.let { Regex("^bytes=(\\d+)-$").find(it.trim()) }?.groupValues?.get(1)?.toInt()
        if (from == null) {
            ctx.result(bytes)
            return@get
        }
        if (from >= bytes.size) {
            ctx.status(416).header("Content-Range", "bytes */${bytes.size}")
            return@get
        }
        ctx.status(206).header("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}").result(bytes.copyOfRange(from, bytes.size))
    }
}
