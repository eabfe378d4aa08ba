/*
 * Draws normalized strokes onto a mutable ARGB_8888 copy of a bitmap, scaling each point by the
 * copy's size. The source bitmap is never drawn on.
 */
package com.obrafen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/** Renders a stroke list onto a bitmap (source left unchanged). */
object Drawing {
    fun apply(src: Bitmap, strokes: List<DrawStroke>): Bitmap {
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        // An empty stroke list still returns the fresh copy, so the result is a separate bitmap
        // from src.
        if (strokes.isEmpty()) return out
        val canvas = Canvas(out)
        for (s in strokes) {
            if (s.points.isEmpty()) continue
            // Width is a fraction of the output width. For example, 0.01 on a 1080-pixel-wide
            // bitmap gives 10.8 px, and tiny widths are raised to 1 px.
            val strokePx = (s.width * out.width).coerceAtLeast(1f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = s.color
                strokeWidth = strokePx
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                style = if (s.points.size == 1) Paint.Style.FILL else Paint.Style.STROKE
            }
            val (x0, y0) = s.points[0]
            // A single point cannot form a path, so it is drawn as a filled circle with the
            // stroke's diameter.
            if (s.points.size == 1) {
                canvas.drawCircle(x0 * out.width, y0 * out.height, strokePx / 2, paint)
            } else {
                val path = Path().apply { moveTo(x0 * out.width, y0 * out.height) }
                for (i in 1 until s.points.size) {
                    val (x, y) = s.points[i]
                    path.lineTo(x * out.width, y * out.height)
                }
                canvas.drawPath(path, paint)
            }
        }
        return out
    }
}
