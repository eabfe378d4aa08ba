package com.obrafen.app

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Prepares a picked video for upload. Streams are copied as they are (no re-encoding), so the
 * only change it makes is cutting: with a [clip] set, that stretch is written to a new MP4;
 * without one there is nothing to do and the picked file goes up as it is.
 */
object VideoCompressor {
    /** The quality picked in the composer. */
    enum class Quality {
        STANDARD, HD;

        companion object {
            fun of(hd: Boolean): Quality = if (hd) HD else STANDARD
        }
    }

    // Room for a picture in a sample read; raised to the track's own maximum when it states one.
    private const val SAMPLE_BUFFER = 4 * 1024 * 1024

    /** Start and end in milliseconds of the stretch the next [compress] cuts; null for the whole video. */
    @Volatile var clip: Pair<Long, Long>? = null

    /** What the last [compress] did, or why it gave nothing; shown inside error messages. */
    @Volatile var lastOutcome: String = "nothing done yet"
        private set

    @JvmName("changeClip")
    fun setClip(c: Pair<Long, Long>?) { clip = c }

    /**
     * The [clip] of the video at [uri] as a new MP4, or null when no clip is set (the picked file
     * is then sent as it is) or the clip could not be cut ([lastOutcome] says why). [size] is the
     * picked file's size; [onProgress] goes from 0 to 1. Both qualities keep the source's
     * streams, so [hd] changes nothing here.
     */
    suspend fun compress(
        ctx: Context, uri: Uri, size: Long, hd: Boolean = false, onProgress: (Float) -> Unit,
    ): Compressed? = withContext(Dispatchers.IO) {
        val range = clip
        if (range == null) {
            lastOutcome = "no stretch chosen, sent as picked"
            onProgress(1f)
            return@withContext null
        }
        val (fromMs, toMs) = range
        if (fromMs < 0 || toMs <= fromMs) {
            lastOutcome = "the chosen stretch is empty"
            return@withContext null
        }
        // The cut is never bigger than the whole file.
        if (size > 0 && ctx.cacheDir.usableSpace < size) {
            lastOutcome = "not enough free space"
            return@withContext null
        }
        val out = File.createTempFile("clip", ".mp4", ctx.cacheDir)
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        // A cut handed out is removed when it is closed, since a duplicate of its descriptor may
        // open it again by name.
        var handedOut = false
        try {
            extractor.setDataSource(ctx, uri, null)
            val m = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = m
            // Source track index to muxer track index, for the audio and video tracks only.
            val tracks = HashMap<Int, Int>()
            var videoIn = -1
            var bufferSize = SAMPLE_BUFFER
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("video/") && !mime.startsWith("audio/")) continue
                if (mime.startsWith("video/") && videoIn < 0) {
                    videoIn = i
                    if (f.containsKey(MediaFormat.KEY_ROTATION)) m.setOrientationHint(f.getInteger(MediaFormat.KEY_ROTATION))
                }
                if (f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                    bufferSize = maxOf(bufferSize, f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                tracks[i] = m.addTrack(f)
            }
            if (tracks.isEmpty()) {
                lastOutcome = "no audio or video in this file"
                return@withContext null
            }
            val startUs = fromMs * 1000
            val endUs = toMs * 1000
            // A video can only begin on a key frame, so copying starts at the one at or before
            // the start; that frame's time becomes 0 in the new file and earlier audio is left out.
            val baseUs = if (videoIn >= 0) {
                extractor.selectTrack(videoIn)
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                extractor.sampleTime
            } else startUs
            if (baseUs < 0 || baseUs > endUs) {
                lastOutcome = "nothing in the chosen stretch"
                return@withContext null
            }
            for (i in tracks.keys) if (i != videoIn) extractor.selectTrack(i)
            extractor.seekTo(baseUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            m.start()
            val buffer = ByteBuffer.allocateDirect(bufferSize)
            val info = MediaCodec.BufferInfo()
            // Tracks that have passed the end of the stretch.
            val done = HashSet<Int>()
            var samples = 0
            var shown = -1
            while (done.size < tracks.size) {
                ensureActive()
                val track = extractor.sampleTrackIndex
                if (track < 0) break
                val t = extractor.sampleTime
                if (t > endUs) done += track
                else if (t >= baseUs && track !in done) {
                    val n = extractor.readSampleData(buffer, 0)
                    if (n >= 0) {
                        val key = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                        info.set(0, n, t - baseUs, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                        m.writeSampleData(tracks.getValue(track), buffer, info)
                        samples++
                    }
                    val p = ((t - baseUs).toFloat() / (endUs - baseUs)).coerceIn(0f, 1f)
                    if ((p * 100).toInt() != shown) { shown = (p * 100).toInt(); onProgress(p) }
                }
                if (!extractor.advance()) break
            }
            if (samples == 0) {
                lastOutcome = "nothing in the chosen stretch"
                return@withContext null
            }
            m.stop()
            m.release()
            muxer = null
            val pfd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY)
            val length = out.length()
            onProgress(1f)
            lastOutcome = "cut ${fromMs / 1000.0}–${toMs / 1000.0} s, $length bytes"
            Compressed(pfd, length, out).also { handedOut = true }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            lastOutcome = "could not cut the video: ${e.message ?: e.javaClass.simpleName}"
            null
        } finally {
            runCatching { muxer?.release() }
            runCatching { extractor.release() }
            // A cut that was not handed out goes at once; nothing is left behind in the cache folder.
            if (!handedOut) out.delete()
        }
    }

    /**
     * How many parts a video is sent in. The streams are copied, not re-encoded, so a part weighs
     * its share of [size] whatever [q], [shortSide] or [sdk]; the video is split into as many
     * equal stretches as it takes for each to stay under the website's limit
     * ([MediaTransfer.MAX_WEB_SEND]) with a tenth spare, since a part starts on the key frame
     * before its start. Without a known duration it cannot be cut, so it is one part.
     */
    fun splitCount(durationMs: Long, size: Long, shortSide: Int, q: Quality, sdk: Int): Int {
        if (durationMs <= 0 || size <= MediaTransfer.MAX_WEB_SEND) return 1
        val perPart = MediaTransfer.MAX_WEB_SEND * 9 / 10
        return ((size + perPart - 1) / perPart).toInt()
    }
}
