package com.obrafen.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** In-memory bitmap cache (LruCache) plus a plain-file disk cache for avatars. */
object MemoryImages {
    /** LruCache sized to 1/8 of process heap, capped at 96 MB. */
    private val cache = object : LruCache<String, Bitmap>(
        ((Runtime.getRuntime().maxMemory() / 8).toInt()).coerceAtMost(96 * 1024 * 1024)
    ) {
        // Entries are measured in bytes, so the cache capacity above is a byte budget.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** When false, the disk cache is neither read nor written. */
    @Volatile var diskOk = true

    private fun bytes(url: String): ByteArray {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 10000; readTimeout = 20000; useCaches = false }
        // The connection is closed even when the read throws, and an HTTP error status throws here
        // as well.
        try { return conn.inputStream.use { it.readBytes() } } finally { conn.disconnect() }
    }

    /** Preset avatars are stored as plain files under noBackupFilesDir. The name must start with "avatarpreset",
     *  contain no '/' and be shorter than 80 characters. */
    private fun presetName(url: String): String? {
        // The query string is dropped before the last path segment is taken.
        val n = url.substringBefore('?').substringAfterLast('/')
        return if (n.startsWith("avatarpreset") && '/' !in n && n.length < 80) n else null
    }

    private fun presetFile(name: String) =
        File(File(ObrafenApp.instance.noBackupFilesDir, "avatarpresets"), name)

    private fun decode(data: ByteArray, maxPx: Int): Bitmap? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, o)
        // Halves the image while both sides stay at or above maxPx after halving. For example,
        // 4000x3000 with maxPx 500 gives s=4, which decodes to 1000x750. If the bounds decode
        // fails, outWidth is -1 and s stays 1.
        var s = 1; while (o.outWidth / (s * 2) >= maxPx && o.outHeight / (s * 2) >= maxPx) s *= 2
        return BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = s })
    }
    private fun presetFromDisk(url: String, maxPx: Int): Bitmap? =
        presetName(url)?.let { n -> val f = presetFile(n); try { if (f.isFile) decode(f.readBytes(), maxPx) else null } catch (_: Exception) { null } }

    /** Lookup without network: memory cache, then preset file, then disk cache. Returns null if none has it. */
    fun quick(url: String, maxPx: Int): Bitmap? {
        // The key includes maxPx, so each requested size is cached as its own bitmap.
        val k = "$url@$maxPx"; cache.get(k)?.let { return it }
        val bmp = presetFromDisk(url, maxPx) ?: diskAvatar(url, maxPx)
        if (bmp != null) cache.put(k, bmp)
        return bmp
    }

    /** Fetch from network/disk (IO thread), cache the result. */
    suspend fun load(url: String, maxPx: Int): Bitmap? {
        // The lookup runs in the order memory, preset file, disk cache, and network last.
        val k = "$url@$maxPx"; cache.get(k)?.let { return it }
        presetFromDisk(url, maxPx)?.let { cache.put(k, it); return it }
        diskAvatar(url, maxPx)?.let { cache.put(k, it); return it }
        val bmp = withContext(Dispatchers.IO) {
            try {
                // URLs not starting with "http" are treated as relative to BASE.
                val data = bytes(if (url.startsWith("http")) url else BASE + url)
                // Preset avatars bypass the hashed disk cache.
                if (presetName(url) == null) diskWrite("a_", url, data)
                // Preset avatars are written to their own plain file instead of the disk cache.
                presetName(url)?.let { n ->
                    runCatching { val f = presetFile(n).also { it.parentFile?.mkdirs() }; val t = File(f.parentFile, "$n.tmp"); t.writeBytes(data); t.renameTo(f) }
                }
                decode(data, maxPx)
            } catch (_: Exception) { null }
        }
        if (bmp != null) cache.put(k, bmp)
        return bmp
    }

    /** Downloads and decrypts sealed media on the IO dispatcher; the decoded bitmap is kept in the memory cache only. */
    suspend fun loadSealed(
        url: String, key: ByteArray, maxPx: Int, legacyIv: ByteArray? = null,
    ): Bitmap? {
        // The "sealed:" prefix keeps these entries apart from plain entries for the same URL.
        val k = "sealed:$url@$maxPx"; cache.get(k)?.let { return it }
        val bmp = withContext(Dispatchers.IO) {
            try {
                val data = MediaTransfer.download(url, key, legacyIv = legacyIv)
                ImageTools.decodeScaled(data, maxPx)
            } catch (_: Exception) { null }
        }
        if (bmp != null) cache.put(k, bmp)
        return bmp
    }

    /** Sealed-media variants: never touch disk, RAM LruCache only. */
    fun peekSealed(url: String, maxPx: Int): Bitmap? = cache.get("sealed:$url@$maxPx")
    fun putSealed(url: String, maxPx: Int, bmp: Bitmap) { cache.put("sealed:$url@$maxPx", bmp) }

    /** Drop all cached bitmaps. */
    fun clear() { cache.evictAll() }

    // --- Disk cache under noBackupFilesDir/normal-mode/media, file names are SHA-256 hashes of the URL.
    // ~150 MB cap, evicting the oldest-modified files down to ~120 MB. Best-effort: disk errors are ignored.

    private fun mediaDir(): File = File(File(ObrafenApp.instance.noBackupFilesDir, "normal-mode"), "media")
    /**
     * The hex digest is 64 characters, so any URL gives a fixed-length, path-safe file name. The
     * kind prefix separates entry types.
     */
    private fun diskName(kind: String, url: String): String =
        kind + MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }

    fun diskRead(kind: String, url: String): ByteArray? {
        if (!diskOk) return null
        return try {
            val f = File(mediaDir(), diskName(kind, url))
            if (f.isFile) f.readBytes() else null
        } catch (_: Exception) { null }
    }

    fun diskWrite(kind: String, url: String, data: ByteArray) {
        if (!diskOk) return
        try {
            val dir = mediaDir(); dir.mkdirs()
            val f = File(dir, diskName(kind, url))
            val tmp = File(dir, f.name + ".tmp")
            tmp.writeBytes(data)
            // If the rename fails, for example because the target exists, the old file is deleted
            // and the rename is retried once.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
            // ~150 MB cap: evict oldest by modification time (best-effort).
            val files = dir.listFiles()?.filter { it.isFile } ?: return
            var total = files.sumOf { it.length() }
            if (total > 150L * 1024 * 1024) {
                // Deletes the oldest-modified files first, .tmp leftovers included, until the
                // total falls to 120 MB. For example, 160 MB drops at least 40 MB.
                for (old in files.sortedBy { it.lastModified() }) {
                    total -= old.length(); old.delete()
                    if (total <= 120L * 1024 * 1024) break
                }
            }
        } catch (_: Exception) { }
    }

    private fun diskAvatar(url: String, maxPx: Int): Bitmap? = diskRead("a_", url)?.let { decode(it, maxPx) }
}
