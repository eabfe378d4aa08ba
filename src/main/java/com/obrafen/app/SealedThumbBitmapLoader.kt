/*
 * Loads a media item's sealed thumbnail into Compose bitmap state, passing 400 where the viewer
 * passes 800.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun loadSealedThumbBitmap(
    media: MediaRef,
    bmp: MutableState<ImageBitmap?>
) {
    val thumbUrl = media.thumbUrl
    val thumbKey = media.thumbKey
    // Without both URL and key, the state keeps its previous value.
    if (thumbUrl != null && thumbKey != null) {
        bmp.value = MemoryImages.loadSealed(
            thumbUrl,
            thumbKey,
            400,
            media.thumbIv,
        )?.asImageBitmap()
    }
}
