/*
 * Effect cleanup releasing the ExoPlayer on disposal, after which the player is unusable.
 */
package com.obrafen.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class SealedVideoPlayerRelease(
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
