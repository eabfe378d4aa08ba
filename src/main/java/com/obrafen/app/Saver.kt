/*
 * Writes a byte array into shared storage through MediaStore. It picks a collection from the MIME
 * type, inserts a row that carries only the name and type, then writes the bytes into that row,
 * and reports the outcome as a Boolean.
 */
package com.obrafen.app

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore

/** Saves media to the phone: photos and videos to the gallery, anything else to Downloads. */
object Saver {
    fun save(ctx: Context, name: String, mime: String, bytes: ByteArray): Boolean = runCatching {
        val where = when {
            mime.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            mime.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            // Below API 29 there is no Downloads collection, so non-media files go to the general
            // external Files collection.
            Build.VERSION.SDK_INT >= 29 -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri("external")
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
        }
        // Any failure, whether a null insert, a null stream or a thrown exception, ends as false.
        val uri = ctx.contentResolver.insert(where, values) ?: return false
        ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
        true
    }.getOrDefault(false)
}
