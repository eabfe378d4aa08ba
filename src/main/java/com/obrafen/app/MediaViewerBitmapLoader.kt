/*
 * Fills the viewer's bitmap state from sealed media: images load from their own URL, key and iv,
 * and anything else shows its sealed thumbnail instead.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun loadMediaViewerBitmap(
    media: MediaRef,
    bmp: MutableState<ImageBitmap?>
) {
    if (media.isImage()) {
        // A null result from loadSealed is stored as null, replacing any earlier bitmap.
        bmp.value = MemoryImages.loadSealed(media.url, media.key, 2000, media.iv)?.asImageBitmap()
    } else {
        val thumbUrl = media.thumbUrl
        val thumbKey = media.thumbKey
        if (thumbUrl != null && thumbKey != null) {
            bmp.value = MemoryImages.loadSealed(
                thumbUrl,
                thumbKey,
                800,
                media.thumbIv,
            )?.asImageBitmap()
        }
    }
}
