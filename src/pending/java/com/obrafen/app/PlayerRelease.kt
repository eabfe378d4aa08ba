/*
 * Disposable effect result that ties the player's lifetime to the effect.
 */
package com.obrafen.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

// Releases the player when the effect is disposed.
class PlayerRelease(private val player: ExoPlayer) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts.
     */
    override fun dispose() { player.release() }
}
