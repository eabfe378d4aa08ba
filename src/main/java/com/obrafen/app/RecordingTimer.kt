package com.obrafen.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Count whole seconds while recording. */
internal suspend fun runRecordingTimer(recording: MutableState<Boolean>, seconds: MutableState<Int>) { while (recording.value) { delay(1_000); seconds.value += 1 } }
