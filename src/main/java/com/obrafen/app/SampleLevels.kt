/*
 * Polls the recorder's level every 55 ms while recording stays true, into a rolling list.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun sampleLevels(
    recorder: VoiceRecorder, recording: MutableState<Boolean>,
    levels: MutableState<List<Float>>,
) {
    while (recording.value) {
        delay(55)
        // Only the newest 40 samples are kept.
        levels.value = (levels.value + recorder.level).takeLast(40)
    }
}
