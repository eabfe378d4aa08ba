package com.obrafen.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Poll recorder levels into the bar buffer (last 40) until recording stops. */
private suspend fun sampleLevels(
    recorder: VoiceRecorder,
    recording: MutableState<Boolean>,
    levels: MutableState<List<Float>>,
) {
    while (recording.value) {
        delay(55)
        // Appends the newest level and keeps only the last 40, dropping the oldest.
        levels.value = (levels.value + recorder.level).takeLast(40)
    }
}
