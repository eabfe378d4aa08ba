/*
 * Builds the pointer-input handler for a hold-to-record voice button. A press held past holdMs
 * starts the recorder and sets the shared recording, seconds, holding and slide state, then
 * follows the pointer until it lifts. On release, a leftward drag beyond cancelPx cancels the
 * recording; otherwise sendRecording runs. A tap that lifts before holdMs only requests the
 * microphone permission.
 */
package com.obrafen.app

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp

// 按住录制:按满 holdMs 开始录音,松手发送,左滑超过 cancelPx 松手则取消。
private fun holdToRecordGesture(
    holdMs: Long,
    mic: ManagedActivityResultLauncher<String, Boolean>,
    hasMic: Boolean,
    recorder: VoiceRecorder,
    cancelPx: Float,
    recording: MutableState<Boolean>,
    seconds: MutableState<Int>,
    holding: MutableState<Boolean>,
    slideCancel: MutableState<Boolean>,
    slideDx: MutableFloatState,
    voiceOnce: MutableState<Boolean>,
    actions: ChatActions,
    group: GroupUi,
    replyTo: MutableState<ChatMessage?>,
): suspend PointerInputScope.() -> Unit {
    return {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // released = 手势在 holdMs 之内就已结束(松手或被取消)
            var released = false
            // withTimeoutOrNull yields null both on timeout and on a cancelled gesture, so
            // released is what tells a long hold apart from an early end.
            val up = withTimeoutOrNull(holdMs) {
                val change = waitForUpOrCancellation()
                released = true
                change
            }
            if (released) {
                // 点了一下松手 → 引导授麦。
                if (up != null) mic.launch(Manifest.permission.RECORD_AUDIO)
                return@awaitEachGesture
            }
            // hasMic is a value captured when the handler is built, so it may lag a grant made
            // afterwards.
            if (!hasMic) {
                mic.launch(Manifest.permission.RECORD_AUDIO)
                return@awaitEachGesture
            }
            recorder.start()
            recording.value = true
            seconds.value = 0
            holding.value = true
            slideCancel.value = false
            slideDx.value = 0f
            while (true) {
                val ev = awaitPointerEvent()
                val ch = ev.changes.first()
                // Keeps only leftward drag: with down at x=300, a pointer at 340 gives 0 and one
                // at 180 gives -120, which cancels when cancelPx is 100.
                slideDx.value = (ch.position.x - down.position.x).coerceAtMost(0f)
                slideCancel.value = slideDx.value < -cancelPx
                if (ch.changedToUp() || !ch.pressed) break
                ch.consume()
            }
            holding.value = false
            if (slideCancel.value) {
                recorder.cancel()
                recording.value = false
                voiceOnce.value = false
            } else {
                sendRecording(actions, group, recorder, recording, replyTo, voiceOnce)
            }
            // Clears the slide values after either outcome so the next press starts from zero.
            slideCancel.value = false
            slideDx.value = 0f
        }
    }
}
