package com.obrafen.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Bitmap helpers shared by the media code. */
object ImageTools {
    /** Decodes [data] sampled down so its longer side is about [maxPx] or less. */
    fun decodeScaled(data: ByteArray, maxPx: Int): Bitmap? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, o)
        var sample = 1
        while (maxOf(o.outWidth, o.outHeight) / (sample * 2) >= maxPx) sample *= 2
        return BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
