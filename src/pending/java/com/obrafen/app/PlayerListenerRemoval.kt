/*
 * Disposable effect result that detaches the state listener, so the player stops writing to its
 * Compose states.
 */
package com.obrafen.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Removes the listener from the player when the effect is disposed. */
class PlayerListenerRemoval(
    private val player: ExoPlayer,
    private val listener: PlayerStateListener,
) : DisposableEffectResult {
    /**
     * runCatching swallows any exception thrown during removal.
     */
    override fun dispose() { runCatching { player.removeListener(listener) } }
}
