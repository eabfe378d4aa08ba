package com.obrafen.app

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/** Probes picked content (name, type, size) and shrinks picked screenshots for reports. */
object Picker {
    private const val UNKNOWN_MIME = "application/octet-stream"
    private const val REPORT_PX = 1280
    private const val REPORT_QUALITY = 70
    // A screenshot larger than this is not read at all.
    private const val REPORT_READ_MAX = 20 * 1024 * 1024

    /**
     * Name, mime type and size of [uri]. A content uri asks its provider (OpenableColumns and
     * getType); a file uri looks at the file itself. What neither tells falls back to the last
     * path segment, the type of the name's extension, and size 0.
     */
    fun describe(ctx: Context, uri: Uri): PickedFile {
        val resolver = ctx.contentResolver
        var name: String? = null
        var size = 0L
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val f = File(uri.path ?: "")
            name = f.name.ifEmpty { null }
            size = f.length()
        } else {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (n >= 0 && !c.isNull(n)) name = c.getString(n)
                    val s = c.getColumnIndex(OpenableColumns.SIZE)
                    if (s >= 0 && !c.isNull(s)) size = c.getLong(s)
                }
            }
            // Some providers leave SIZE empty; the descriptor's length is the next best answer.
            if (size <= 0L) size = runCatching {
                resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0L
            }.getOrDefault(0L)
        }
        val shown = name?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/')?.ifEmpty { null } ?: "file"
        val mime = (if (uri.scheme == ContentResolver.SCHEME_FILE) null else resolver.getType(uri))
            ?: typeOfName(shown) ?: UNKNOWN_MIME
        return PickedFile(shown, mime, size.coerceAtLeast(0L))
    }

    /**
     * The screenshot at [uri] as a small JPEG (longer side at most [REPORT_PX]), or null when it
     * cannot be opened, is too big to read, or is not a picture.
     */
    fun shrinkForReport(ctx: Context, uri: Uri): ByteArray? {
        val data = ctx.contentResolver.openInputStream(uri)?.use { readAtMost(it, REPORT_READ_MAX) } ?: return null
        val bmp = ImageTools.decodeFit(data, REPORT_PX) ?: return null
        val out = ByteArrayOutputStream()
        if (!bmp.compress(Bitmap.CompressFormat.JPEG, REPORT_QUALITY, out)) return null
        return out.toByteArray()
    }

    private fun typeOfName(name: String): String? {
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext.isEmpty()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    /** The whole stream, or null when it holds more than [max] bytes. */
    private fun readAtMost(input: InputStream, max: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            if (out.size() + n > max) return null
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }
}
