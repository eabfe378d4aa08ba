/*
 * Player listener that writes playback progress into two Compose states read by the UI.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/**
 * Marks playback as started once the first frame is rendered, and tracks buffering so a
 * stall can be shown.
 */
class PlayerStateListener(
    private val started: MutableState<Boolean>,
    private val buffering: MutableState<Boolean>,
) : Player.Listener {
    override fun onRenderedFirstFrame() { started.value = true }
    /**
     * True only in STATE_BUFFERING; every other state, including idle and ended, clears it.
     */
    override fun onPlaybackStateChanged(state: Int) { buffering.value = state == Player.STATE_BUFFERING }
}
