/*
 * Builds a one-part multipart body by hand around the JPEG bytes and posts it to the avatar
 * endpoint.
 */
package com.obrafen.app

import java.io.ByteArrayOutputStream
import java.util.UUID

internal suspend fun uploadAvatarOnIo(jpeg: ByteArray): RawResponse {
    // A random boundary makes a clash with the image bytes unlikely.
    val boundary = "----lc" + UUID.randomUUID().toString().replace("-", "")
    val out = ByteArrayOutputStream()
    out.write("--$boundary\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"a.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray())
    // The closing boundary ends with two extra dashes.
    out.write(jpeg); out.write("\r\n--$boundary--\r\n".toByteArray())
    return Api.callBlocking("POST", "/api/profile/avatar", out.toByteArray(),
        mapOf("Content-Type" to "multipart/form-data; boundary=$boundary"))
}
