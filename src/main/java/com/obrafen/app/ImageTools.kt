package com.obrafen.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Bitmap helpers shared by the media code. */
object ImageTools {
    // Longer side of the small JPEG sent along with a picture or video.
    private const val THUMB_PX = 400
    private const val THUMB_QUALITY = 60
    // Longer side of a video frame kept as a preview or sent as a thumbnail source.
    private const val FRAME_PX = 1280

    /** Decodes [data] sampled down so its longer side is about [maxPx] or less. */
    fun decodeScaled(data: ByteArray, maxPx: Int): Bitmap? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, o)
        var sample = 1
        while (maxOf(o.outWidth, o.outHeight) / (sample * 2) >= maxPx) sample *= 2
        return BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** [b] scaled down so its longer side is at most [maxPx]; [b] itself when it already fits. */
    fun small(b: Bitmap, maxPx: Int): Bitmap {
        val longer = maxOf(b.width, b.height)
        if (longer <= maxPx) return b
        val scale = maxPx.toFloat() / longer
        // At least one pixel, so a very thin picture keeps a usable size.
        val w = (b.width * scale).toInt().coerceAtLeast(1)
        val h = (b.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(b, w, h, true)
    }

    /**
     * Decodes [bytes] turned upright as their EXIF orientation says, with the longer side at most
     * [maxPx]; null when the bytes are not a picture.
     */
    fun decodeFit(bytes: ByteArray, maxPx: Int): Bitmap? {
        val bmp = decodeScaled(bytes, maxPx) ?: return null
        return upright(small(bmp, maxPx), bytes)
    }

    /** [b] as a JPEG of [quality] (0–100), with its size and a small thumbnail. */
    fun prepareBitmap(b: Bitmap, quality: Int): PreparedImage {
        val flat = opaque(b)
        val jpeg = jpeg(flat, quality) ?: throw IllegalStateException("This picture cannot be read")
        val thumb = jpeg(small(flat, THUMB_PX), THUMB_QUALITY)
        return PreparedImage(jpeg, flat.width, flat.height, thumb)
    }

    /** [bytes] decoded to fit [maxPx] and encoded for sending; throws when they are not a picture. */
    fun prepare(bytes: ByteArray, maxPx: Int = 1600): PreparedImage {
        val bmp = decodeFit(bytes, maxPx) ?: throw IllegalStateException("This picture cannot be read")
        return prepareBitmap(bmp, 80)
    }

    /** The first frame of the video at [uri], prepared as a picture; throws when none can be read. */
    fun videoFrame(ctx: Context, uri: Uri): PreparedImage {
        val frame = firstFrame(ctx, uri) ?: throw IllegalStateException("Could not read a frame of this video")
        return prepareBitmap(small(frame, FRAME_PX), 80)
    }

    /** The first frame of the video at [uri] for showing on this phone, or null when none can be read. */
    fun videoPreview(ctx: Context, uri: Uri): Bitmap? =
        runCatching { firstFrame(ctx, uri) }.getOrNull()?.let { small(it, FRAME_PX) }

    private fun firstFrame(ctx: Context, uri: Uri): Bitmap? {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(ctx, uri)
            return mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } finally {
            runCatching { mmr.release() }
        }
    }

    /** [b] rotated and mirrored as the EXIF data in [bytes] asks; [b] itself when nothing is to be done. */
    private fun upright(b: Bitmap, bytes: ByteArray): Bitmap {
        val exif = runCatching { ExifInterface(ByteArrayInputStream(bytes)) }.getOrNull() ?: return b
        val degrees = exif.rotationDegrees
        val flipped = exif.isFlipped
        if (degrees == 0 && !flipped) return b
        val m = Matrix()
        if (flipped) m.postScale(-1f, 1f)
        m.postRotate(degrees.toFloat())
        return Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
    }

    /** JPEG has no transparency, so transparent parts are laid on white instead of turning black. */
    private fun opaque(b: Bitmap): Bitmap {
        if (!b.hasAlpha()) return b
        val out = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
        Canvas(out).apply { drawColor(Color.WHITE); drawBitmap(b, 0f, 0f, null) }
        return out
    }

    private fun jpeg(b: Bitmap, quality: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        return if (b.compress(Bitmap.CompressFormat.JPEG, quality, out)) out.toByteArray() else null
    }
}
