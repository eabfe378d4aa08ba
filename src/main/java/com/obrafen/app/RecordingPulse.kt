package com.obrafen.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * While recording, re-sends the recording signal every 3 seconds until
 * cancelled, and clears it on the way out.
 */
internal suspend fun recordingPulse(actions: ChatActions, recording: MutableState<Boolean>) {
    if (!recording.value) return
    try {
        while (true) {
            actions.onRecording(true)
            delay(3_000)
        }
    } finally {
        // Runs on cancellation too, so the false signal always follows the last true one.
        actions.onRecording(false)
    }
}
