package com.obrafen.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * Counts recording time, adding one to seconds after each one-second wait while the recording flag
 * stays true.
 */
suspend fun recordingTimerEffect(recording: MutableState<Boolean>, seconds: MutableState<Int>) {
    while (recording.value) {
        delay(1000)
        seconds.value = seconds.value + 1
    }
}
