/*
 * Releases an optional ExoPlayer when Compose disposes the surrounding DisposableEffect.
 */
package com.obrafen.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** 释放视频的 [ExoPlayer]。 */
class VideoPlayerDisposer(
    private val vplayer: ExoPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null player, disposal does nothing.
        vplayer?.release()
    }
}
