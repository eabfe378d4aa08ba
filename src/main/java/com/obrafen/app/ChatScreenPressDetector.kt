/*
 * Connects a pointer-input handler to the per-press gesture logic. Its block loops over gestures
 * and builds a fresh ChatScreenPressGesture for each one from the same shared states and launcher.
 * The caller owns those states, so every gesture reads and writes the values the screen draws
 * from.
 */
package com.obrafen.app

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Runs the press gesture for every touch on the record button. */
internal class ChatScreenPressDetector(
    private val holdMs: Long,
    private val mic: ManagedActivityResultLauncher<String, Boolean>,
    private val hasMic: Boolean,
    private val recorder: VoiceRecorder,
    private val cancelPx: Float,
    private val recording: MutableState<Boolean>,
    private val seconds: MutableState<Int>,
    private val holding: MutableState<Boolean>,
    private val slideCancel: MutableState<Boolean>,
    private val slideDx: MutableFloatState,
    private val voiceOnce: MutableState<Boolean>,
    private val actions: ChatActions,
    private val group: GroupUi?,
    private val replyTo: MutableState<ChatMessage?>,
) {
    /**
     * Each press gets a new gesture object, so nothing carries over between presses except what is
     * held in the shared states.
     */
    val block: suspend PointerInputScope.() -> Unit = {
        awaitEachGesture(
            ChatScreenPressGesture(
                holdMs, mic, hasMic, recorder, cancelPx, recording, seconds,
                holding, slideCancel, slideDx, voiceOnce, actions, group, replyTo
            ).block
        )
    }
}
