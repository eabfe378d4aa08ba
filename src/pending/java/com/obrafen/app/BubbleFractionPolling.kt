package com.obrafen.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameNanos

/**
 * While [playing], copies the player's progress into [frac] once per
 * animation frame until cancelled; otherwise resets [frac] to 0.
 */
internal suspend fun pollBubbleFraction(playing: Boolean, frac: MutableFloatState) {
    if (!playing) {
        frac.floatValue = 0f
        return
    }
    while (true) {
        // Suspends until the next frame, so progress is read at most once per frame.
        withFrameNanos { }
        frac.floatValue = VoicePlayer.fraction()
    }
}
