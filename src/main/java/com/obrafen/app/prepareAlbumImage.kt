/*
 * Decodes album photo bytes with bound 4096 when hd is set, else 1600, then prepares the bitmap at
 * 92 or 80.
 */
package com.obrafen.app

/** Downscale + compress one photo for an album. */
suspend fun prepareAlbumImage(bytes: ByteArray, hd: Boolean): PreparedImage {
    val bmp = ImageTools.decodeFit(bytes, if (hd) 4096 else 1600)
        ?: throw IllegalStateException("This picture cannot be read")
    if (hd) return ImageTools.prepareBitmap(bmp, 92)
    return ImageTools.prepareBitmap(bmp, 80)
}
