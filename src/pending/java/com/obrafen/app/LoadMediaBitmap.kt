/*
 * Fills the viewer bitmap state: images decode their own sealed file, while other media fall back
 * to their sealed thumbnail.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Decrypt + decode the attachment for the full viewer.
 */
suspend fun loadMediaBitmap(media: MediaRef, bmp: MutableState<androidx.compose.ui.graphics.ImageBitmap?>) {
    if (media.isImage) {
        // A null result from loadSealed sets the state to null and clears any earlier bitmap.
        val b = MemoryImages.loadSealed(media.url, media.key, 2000, media.iv)
        bmp.value = b?.asImageBitmap()
    } else {
        // Non-images: show the encrypted poster frame.
        val pu = media.thumbUrl; val pk = media.thumbKey
        // Without both a thumbnail URL and key, the state is left unchanged.
        if (pu != null && pk != null) {
            val pb = MemoryImages.loadSealed(pu, pk, 800, media.thumbIv)
            bmp.value = pb?.asImageBitmap()
        }
    }
}
