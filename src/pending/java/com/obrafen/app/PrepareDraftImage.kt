package com.obrafen.app

/**
 * Reads the picture, draws the strokes on it if there are any, and prepares
 * it for sending. [full] picks the larger size and the higher quality.
 */
internal fun prepareDraftImage(
    bytes: ByteArray,
    full: Boolean,
    strokes: List<DrawStroke>,
): PreparedImage {
    // A null result means the bytes could not be decoded, so this throws instead of returning.
    val raw = ImageTools.decodeFit(bytes, if (full) 4096 else 1600)
        ?: throw IllegalStateException("This picture cannot be read")

    // The drawing step runs only when there are strokes to draw.
    val picture = if (strokes.isNotEmpty()) Drawing.apply(raw, strokes) else raw

    return ImageTools.prepareBitmap(picture, if (full) 92 else 80)
}
