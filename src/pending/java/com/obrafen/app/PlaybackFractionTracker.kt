package com.obrafen.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameNanos

/**
 * Live fraction for a playing bubble: refreshed on every frame while playing, reset to 0f when not playing.
 */
internal suspend fun trackPlaybackFraction(playing: Boolean, frac: MutableFloatState) {
  if (!playing) { frac.floatValue = 0f; return }
  // Exits only on cancellation; withFrameNanos paces one fraction read per frame.
  while (true) { withFrameNanos { }; frac.floatValue = VoicePlayer.fraction() }
}
