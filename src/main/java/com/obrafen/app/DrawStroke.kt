package com.obrafen.app

/**
 * A freehand stroke recorded over the photo preview: coordinates are
 * normalized 0..1 to the photo and the width is normalized to the photo width.
 */
class DrawStroke(val color: Int, val width: Float, val points: List<Pair<Float, Float>>)
