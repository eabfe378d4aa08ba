/*
 * Renders text as a square black-and-white QR bitmap with ZXing, returning null if encoding or
 * bitmap creation throws.
 */
package com.obrafen.app

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

// ZXing で QR コードをオフライン生成する。失敗時は null。
object QrCodes {

    fun bitmap(text: String, size: Int): Bitmap? = try {
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
        )
        // Pixels are filled row by row: with size 3, i = 5 reads column 2, row 1.
        val pixels = IntArray(size * size) { i ->
            if (matrix.get(i % size, i / size)) Color.BLACK else Color.WHITE
        }
        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    } catch (_: Throwable) {
        null
    }
}
