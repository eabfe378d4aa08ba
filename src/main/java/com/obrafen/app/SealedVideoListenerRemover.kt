/*
 * Effect cleanup that detaches a listener from an ExoPlayer when its DisposableEffect leaves
 * composition or restarts.
 */
package com.obrafen.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class SealedVideoListenerRemover(
    private val scope: DisposableEffectScope,
    private val player: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any exception from removal, so dispose never throws.
        runCatching { player.removeListener(listener) }
    }
}
