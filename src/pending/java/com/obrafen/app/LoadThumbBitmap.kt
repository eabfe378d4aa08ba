/*
 * Loads the thumbnail bitmap from the media's sealed poster frame and writes it only when both URL
 * and key exist.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decrypt + decode the poster frame for the thumbnail. */
suspend fun loadThumbBitmap(media: MediaRef, bmp: MutableState<ImageBitmap?>) {
    val tu = media.thumbUrl; val tk = media.thumbKey
    if (tu != null && tk != null) {
        val b = MemoryImages.loadSealed(tu, tk, 400, media.thumbIv)
        // A failed decode writes null.
        bmp.value = b?.asImageBitmap()
    }
}
