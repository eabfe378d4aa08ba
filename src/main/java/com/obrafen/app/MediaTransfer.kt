/*
 * Moves encrypted media between the app and the server's file storage, running all network work on
 * Dispatchers.IO. Large files go through a fixed sequence: an init call returns an upload id, then
 * numbered ciphertext chunks are posted, then a complete call returns the file URL. Small blobs
 * such as thumbnails and voice notes are sent in one hand-built multipart body. Downloads can be
 * read from a disk cache, are size-capped, and are then decrypted. Each upload kind has a
 * chunked-format variant and a legacy variant that seals the data with a caller-supplied IV.
 */
package com.obrafen.app

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Transfer of encrypted media against the /api/files storage.
 * Uploads are encrypted before they are sent; downloads are decrypted
 * after they are read.
 */
object MediaTransfer {
    /**
     * Chunk size in ciphertext bytes, 2,097,152. It sets both the announced chunk count and the
     * slice size for both file upload paths.
     */
    const val PIECE = 2 * 1024 * 1024
    /** Default cap on the plaintext size a download may hold in memory. */
    const val MAX_IN_MEMORY = 64L * 1024 * 1024
    const val MAX_WEB_SEND = 48L * 1024 * 1024

    /**
     * Upload a file: init, encrypted chunks of [PIECE] bytes, complete.
     * Returns the server's file URL + how many plaintext bytes were read;
     * throws if that count or the chunk count differs from what was
     * announced, so a file that changed while uploading is caught.
     */
    suspend fun uploadFile(
        key: ByteArray,
        input: InputStream,
        plainSize: Long,
        name: String,
        mime: String,
        onProgress: (Float) -> Unit = {},
    ): Pair<String, Long> = withContext(Dispatchers.IO) {
        // Ceiling division, floored at 1. For example, an encrypted size of 5,000,000 gives
        // 7,097,151 / 2,097,152 = 3 chunks.
        val encryptedSize = MediaCrypto.encryptedSize(plainSize)
        val total = ((encryptedSize + PIECE - 1) / PIECE).toInt().coerceAtLeast(1)
        val init = JSONObject()
            .put("fileName", name)
            .put("fileSize", plainSize)
            .put("mimeType", mime)
            .put("totalChunks", total)
        // Every chunk path and the complete call reuse this id, so init must succeed first.
        val uploadId = JSONObject(Api.request("POST", "/api/files/init", init)).getString("uploadId")
        var sent = 0
        // The callback runs once per encrypted chunk. The chunk index is advanced only after its
        // POST returns, so a failed POST aborts without skipping an index. The guard refuses to
        // post more chunks than were announced.
        val read = MediaCrypto.encrypt(key, input, PIECE) { chunk ->
            if (sent >= total) throw IllegalStateException("File grew while uploading")
            Api.callBlocking(
                "POST", "/api/files/chunk/$uploadId/$sent", chunk,
                mapOf("Content-Type" to "application/octet-stream"),
            )
            sent++
            onProgress(sent.toFloat() / total)
        }
        // A file that shrank shows up as fewer bytes or chunks. In that case complete is never
        // called and no URL is returned.
        if (read != plainSize || sent != total) {
            throw IllegalStateException("File changed while uploading")
        }
        val done = Api.request("POST", "/api/files/complete/$uploadId", JSONObject())
        JSONObject(done).getString("url") to read
    }

    /** Thumbnails/voice are single blobs — one multipart upload. */
    suspend fun uploadThumb(key: ByteArray, jpeg: ByteArray): String =
        uploadBlob("/api/files/thumbnail", "thumbnail", MediaCrypto.encryptBytes(key, jpeg))

    /**
     * Encrypts the whole audio in memory, then posts it under the field "audio".
     */
    suspend fun uploadVoice(key: ByteArray, audio: ByteArray): String =
        uploadBlob("/api/voice", "audio", MediaCrypto.encryptBytes(key, audio))

    suspend fun uploadBlob(path: String, field: String, blob: ByteArray): String =
        withContext(Dispatchers.IO) {
            // Random 32-hex-digit suffix, so the delimiter is unlikely to appear inside the
            // ciphertext.
            val boundary = "----lc" + UUID.randomUUID().toString().replace("-", "")
            val body = ByteArrayOutputStream()
            // Body layout: opening delimiter, part headers, blank line, raw blob, then a closing
            // delimiter ending in "--".
            body.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$field\"; " +
                "filename=\"blob.enc\"\r\nContent-Type: application/octet-stream\r\n\r\n").toByteArray())
            body.write(blob)
            body.write("\r\n--$boundary--\r\n".toByteArray())
            val resp = Api.callBlocking(
                "POST", path, body.toByteArray(),
                mapOf("Content-Type" to "multipart/form-data; boundary=$boundary"),
            )
            // A reply without "url" throws JSONException.
            JSONObject(String(resp.bytes, Charsets.UTF_8)).getString("url")
        }

    /** GET <url> and decrypt — `legacyIv` set for legacy non-chunk blobs. */
    suspend fun download(
        url: String,
        key: ByteArray,
        maxBytes: Long = MAX_IN_MEMORY,
        legacyIv: ByteArray? = null,
        cache: Boolean = false,
    ): ByteArray = withContext(Dispatchers.IO) {
        // Cached bytes are ciphertext and are decrypted in the same format as a fresh download. A
        // decryption failure is swallowed and falls through to the network fetch.
        if (cache) {
            MemoryImages.diskRead("s_", url)?.let {
                try { return@withContext if (legacyIv != null) MediaCrypto.openLegacy(key, legacyIv, it) else MediaCrypto.decryptBytes(key, it) } catch (_: Exception) {}
            }
        }
        if (!MediaRef.safeUrl(url)) throw IllegalArgumentException("Bad attachment address")
        val conn = (URL(BASE + url).openConnection() as HttpURLConnection)
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 60_000
            conn.useCaches = false
            if (conn.responseCode !in 200..299) {
                throw ApiException(conn.responseCode, "Attachment not available")
            }
            val declared = conn.contentLengthLong
            // Ciphertext bound for maxBytes of plaintext: the header, plus the plaintext, plus one
            // TAG per segment, where segments are counted as maxBytes / SEG + 1.
            val chunks = maxBytes / MediaCrypto.SEG + 1
            val maxEncrypted = MediaCrypto.HEAD + maxBytes + chunks * MediaCrypto.TAG
            // An unknown length (-1) passes this check, and readCapped still enforces the bound.
            if (declared > maxEncrypted) throw ApiException(413, "Attachment is too large to open here")
            val bytes = conn.inputStream.use { readCapped(it, maxEncrypted) }
            // Stores the ciphertext, not the plaintext.
            if (cache) MemoryImages.diskWrite("s_", url, bytes)
            return@withContext if (legacyIv != null) MediaCrypto.openLegacy(key, legacyIv, bytes)
            else MediaCrypto.decryptBytes(key, bytes)
        } finally {
            // Runs on success and on every thrown exception.
            conn.disconnect()
        }
    }

    /**
     * Reads in 64 KiB steps and throws before buffering past the limit, so a body of exactly limit
     * bytes is accepted.
     */
    private fun readCapped(input: InputStream, limit: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            if (total > limit) throw ApiException(413, "Attachment is too large to open here")
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /** Legacy (pre chunk-format) file upload — the whole blob is sealed at once, then sent in pieces. */
    suspend fun uploadLegacy(
        key: ByteArray,
        iv: ByteArray,
        plain: ByteArray,
        name: String,
        mime: String,
        onProgress: (Float) -> Unit = {},
    ): String = withContext(Dispatchers.IO) {
        // The whole sealed blob is held in memory. fileSize announces the plain length, while the
        // chunk count comes from the sealed length.
        val blob = MediaCrypto.sealLegacy(key, iv, plain)
        val total = ((blob.size + PIECE - 1) / PIECE).coerceAtLeast(1)
        val init = JSONObject()
            .put("fileName", name).put("fileSize", plain.size)
            .put("mimeType", mime).put("totalChunks", total)
        val uploadId = JSONObject(Api.request("POST", "/api/files/init", init)).getString("uploadId")
        for (i in 0 until total) {
            // minOf clamps the last slice. For a 5,000,000-byte blob, the third piece spans
            // 4,194,304 to 5,000,000, which is 805,696 bytes.
            val piece = blob.copyOfRange(i * PIECE, minOf(blob.size, (i + 1) * PIECE))
            Api.callBlocking("POST", "/api/files/chunk/$uploadId/$i", piece,
                mapOf("Content-Type" to "application/octet-stream"))
            onProgress((i + 1).toFloat() / total)
        }
        val done = Api.request("POST", "/api/files/complete/$uploadId", JSONObject())
        JSONObject(done).getString("url")
    }

    /**
     * Uses the same endpoint and field as uploadThumb, but seals the data with the caller's IV.
     */
    suspend fun uploadThumbLegacy(key: ByteArray, iv: ByteArray, jpeg: ByteArray): String =
        uploadBlob("/api/files/thumbnail", "thumbnail", MediaCrypto.sealLegacy(key, iv, jpeg))

    suspend fun uploadVoiceLegacy(key: ByteArray, iv: ByteArray, audio: ByteArray): String =
        uploadBlob("/api/voice", "audio", MediaCrypto.sealLegacy(key, iv, audio))
}
