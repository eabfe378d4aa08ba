/*
 * Serves a remote sealed media file to Media3 as decrypted plaintext. open fixes a plaintext
 * window [pos, end), and read copies bytes from an in-memory cache of decrypted segments, calling
 * fill whenever pos falls outside it. fill fetches the file header once and keeps its tail in
 * prefix, then downloads a run of whole encrypted segments with an HTTP Range request and opens
 * each one with MediaCrypto.openSegment. The player only sees plaintext offsets, and encrypted
 * offsets are worked out from the segment index. close drops the cache but keeps prefix, so
 * reopening skips the header request.
 */
package com.obrafen.app

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.GeneralSecurityException

/**
 * Media3 data source that decrypts sealed ([MediaCrypto]) segments on the fly: each range asks
 * the server for the enclosing encrypted segments, decrypts them in memory, and
 * hands plaintext to the decoder. Nothing plaintext ever touches disk.
 */
@OptIn(UnstableApi::class)
class SealedDataSource(private val media: MediaRef) : BaseDataSource(true) {

    private val segmentSize = MediaCrypto.SEG.toLong()
    private val plainSize = media.size
    /**
     * Ceiling division with a floor of one, so an empty file still counts one segment; for example
     * plainSize 100 with segmentSize 64 gives (100 + 63) / 64 = 2.
     */
    private val segCount = maxOf(1L, (plainSize + segmentSize - 1) / segmentSize)
    /**
     * Total encrypted length, used in fill to keep the last Range request inside the file.
     */
    private val encTotal = MediaCrypto.encryptedSize(plainSize)

    private var opened = false
    private var pos = 0L
    private var end = 0L

    /**
     * Header bytes from offset 4 onward, fetched on the first fill and reused for every later
     * segment.
     */
    private var prefix: ByteArray? = null
    /**
     * Plaintext offset of cache[0]; -1 marks the cache as empty.
     */
    private var cacheStart = -1L
    private var cache = ByteArray(0)

    override fun open(dataSpec: DataSpec): Long {
        if (!MediaRef.safeUrl(media.url)) throw DataSourceException(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        transferInitializing(dataSpec)
        pos = dataSpec.position
        if (pos < 0 || pos > plainSize) throw DataSourceException(DataSourceException.POSITION_OUT_OF_RANGE)
        // An unset length reads to the end of the media, and an explicit length is clamped so end
        // never passes plainSize.
        end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) plainSize else minOf(plainSize, pos + dataSpec.length)
        opened = true
        transferStarted(dataSpec)
        return end - pos
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (pos >= end) return C.RESULT_END_OF_INPUT
        // Refetch when the cache is empty or pos lies outside [cacheStart, cacheStart +
        // cache.size).
        if (cacheStart < 0 || pos < cacheStart || pos >= cacheStart + cache.size) fill(pos)
        // Bounded by the caller's length, the bytes left in the cache and the bytes left in the
        // window; with pos 100, cache ending at 128, end 500 and length 64, n is 28.
        val n = minOf(length.toLong(), minOf(cacheStart + cache.size - pos, end - pos)).toInt()
        System.arraycopy(cache, (pos - cacheStart).toInt(), buffer, offset, n)
        pos += n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = if (opened) Uri.parse("obrafen-sealed:${media.url}") else null

    override fun close() {
        if (opened) { opened = false; transferEnded() }
        // Clearing the cache forces the next read after a reopen to fetch again.
        cache = ByteArray(0); cacheStart = -1
    }

    private fun range(from: Long, to: Long): ByteArray {
        val conn = URL(BASE + media.url).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                connectTimeout = 10_000; readTimeout = 30_000
                useCaches = false
                setRequestProperty("Range", "bytes=$from-$to")
            }
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_PARTIAL && code != HttpURLConnection.HTTP_OK)
                throw IOException("Video not available ($code)")
            val body = conn.inputStream.use { it.readBytes() }
            // A 200 means the server ignored Range and sent the whole file, so the requested slice
            // is cut out of the body here.
            if (code == HttpURLConnection.HTTP_OK) body.copyOfRange(from.toInt(), (to + 1).coerceAtMost(body.size.toLong()).toInt())
            else body
        } finally { conn.disconnect() }
    }

    /** Fetch + decrypt the segments covering [at], plus a read-ahead window, into [cache]. */
    private fun fill(at: Long) {
        try {
            val pfx = prefix ?: run {
                val head = range(0, MediaCrypto.HEAD - 1L)
                // Rejects a header that is too short or whose first two bytes do not match.
                if (head.size < MediaCrypto.HEAD || head[0].toInt() != 'L'.code || head[1].toInt() != 'M'.code) throw IOException("Not a Obrafen video")
                head.copyOfRange(4, MediaCrypto.HEAD).also { prefix = it }
            }
            // For example, at 150 with segmentSize 64 gives seg0 2, and cacheStart becomes 128.
            val seg0 = at / segmentSize                 // plaintext-aligned START segment
            val n = minOf(READ_AHEAD_SEGMENTS.toLong(), segCount - seg0)
            // The encrypted stream starts with an 8-byte header and each encrypted segment carries
            // 16 extra bytes, so fetch whole encrypted segments by index.
            val firstEnc = MediaCrypto.HEAD + seg0 * (segmentSize + MediaCrypto.TAG)
            val lastEnc = MediaCrypto.HEAD + (seg0 + n) * (segmentSize + MediaCrypto.TAG) - 1
            // The end is clamped to encTotal so the last segment's request does not reach past the
            // file.
            val encChunk = range(firstEnc, minOf(encTotal, lastEnc + 1) - 1)
            val out = ByteArrayOutputStream((n * segmentSize).toInt())
            var off = 0; var idx = seg0
            while (off < encChunk.size) {
                // Only the final block can be shorter than a full segment plus tag.
                val blen = minOf((segmentSize + MediaCrypto.TAG).toInt(), encChunk.size - off)
                // Each block is opened with its segment index, and the last segment is flagged.
                out.write(MediaCrypto.openSegment(media.key, pfx, idx, idx == segCount - 1, encChunk.copyOfRange(off, off + blen)))
                off += blen; idx++
            }
            cache = out.toByteArray()
            cacheStart = seg0 * segmentSize
        } catch (e: GeneralSecurityException) {
            // Decryption failures become DataSourceException so the player treats them as I/O
            // errors.
            throw DataSourceException(e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        }
    }

    companion object {
        const val READ_AHEAD_SEGMENTS = 16  // ~1 MiB read-ahead
        /**
         * Each created source has its own cache and header state.
         */
        fun factory(media: MediaRef) = DataSource.Factory { SealedDataSource(media) }
    }
}
