/*
 * Mirrors ExoPlayer events into Compose state: started turns on at the first rendered frame, and
 * buffering tracks the playback state.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class SealedVideoPlayerListener(
    private val started: MutableState<Boolean>,
    private val buffering: MutableState<Boolean>
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        started.value = true
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Cleared on every other state.
        buffering.value = state == Player.STATE_BUFFERING
    }
}
