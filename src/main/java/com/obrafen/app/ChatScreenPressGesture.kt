/*
 * Handles one touch on the record button. Lifting before holdMs only requests the microphone
 * permission, while holding starts the recorder and tracks horizontal drag until release. The
 * shared states are reset at the start and updated on every move for the UI. On release the
 * recording is either cancelled or handed to sendRecording.
 */
package com.obrafen.app

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp
import kotlin.jvm.internal.Ref

/** One press gesture: a quick tap asks for the mic, a hold records with slide-to-cancel until release. */
internal class ChatScreenPressGesture(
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
    val block: suspend AwaitPointerEventScope.() -> Unit = gesture@{
        val down = awaitFirstDown(requireUnconsumed = false)
        val released = Ref.BooleanRef()
        // withTimeoutOrNull returns null both on timeout and when the wait reports a cancellation.
        // The released flag tells the two apart, so only a lift within holdMs counts as a tap.
        val upInTap = withTimeoutOrNull(holdMs, ChatScreenUpWait(released).block)
        if (released.element) {
            // A pointer cancelled inside the tap window ends the gesture without asking for the
            // mic.
            if (upInTap != null) mic.launch(Manifest.permission.RECORD_AUDIO)
            return@gesture
        }
        if (!hasMic) {
            mic.launch(Manifest.permission.RECORD_AUDIO)
            return@gesture
        }
        recorder.start()
        recording.value = true
        seconds.value = 0
        holding.value = true
        slideCancel.value = false
        slideDx.floatValue = 0f
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.first()
            // Only leftward movement counts. A finger 40 px right of the down point gives 0, and
            // 60 px left gives -60, which cancels when cancelPx is 50.
            slideDx.floatValue =
                (change.position.x - down.position.x).coerceAtMost(0f)
            slideCancel.value = slideDx.floatValue < -cancelPx
            // changedToUp OR a dropped pointer both end the recording.
            if (change.changedToUp() || !change.pressed) break
            change.consume()
        }
        holding.value = false
        if (slideCancel.value) {
            recorder.cancel()
            recording.value = false
            voiceOnce.value = false
        } else {
            sendRecording(actions, group, recorder, recording, replyTo, voiceOnce)
        }
        // These are reset after either branch so the next press starts with no slide offset.
        slideCancel.value = false
        slideDx.floatValue = 0f
    }
}
