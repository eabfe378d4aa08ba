/*
 * Sends a user report as a multipart form to the reports endpoint, attaching each screenshot as a
 * JPEG part, and turns a failed response into an ApiException.
 */
package com.obrafen.app

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun reportOnIo(
    username: String, reason: String, details: String, context: String,
    shots: List<ByteArray>
) {
    val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("username", username)
        .addFormDataPart("reason", reason)
        .addFormDataPart("details", details)
        .addFormDataPart("context", context)
    // Since i starts at 0, parts are named screenshot-1.jpg, screenshot-2.jpg and so on.
    shots.forEachIndexed { i, b ->
        mp.addFormDataPart("screenshots", "screenshot-${i + 1}.jpg", b.toRequestBody("image/jpeg".toMediaTypeOrNull()))
    }
    val req = Request.Builder().url("$BASE/api/reports").post(mp.build()).apply {
        // The bearer header is added only while a session token exists.
        Session.token?.let { header("Authorization", "Bearer $it") }
    }.build()
    // execute blocks the calling thread, and use closes the response.
    Api.http.newCall(req).execute().use { r ->
        if (!r.isSuccessful) {
            // A non-JSON body gives null, so the message falls back to the status, for example
            // "Server error (500)".
            val j = runCatching { JSONObject(r.body?.string().orEmpty()) }.getOrNull()
            throw ApiException(r.code, j?.str("error") ?: ("Server error (${r.code})"), body = j)
        }
    }
}
