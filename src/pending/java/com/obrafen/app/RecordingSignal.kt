package com.obrafen.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Keep the "recording" indicator fresh while this device records: an immediate send, then re-assert
 * every 3s until the coroutine is cancelled, at which point the `finally` clears the indicator.
 */
internal suspend fun sendRecordingSignal(actions: ChatActions, recording: MutableState<Boolean>) {
  // An idle start sends nothing, not even false.
  if (!recording.value) return
  // Cancellation still runs finally, which clears the indicator.
  try { while (true) { actions.onRecording(true); delay(3_000) } } finally { actions.onRecording(false) }
}
