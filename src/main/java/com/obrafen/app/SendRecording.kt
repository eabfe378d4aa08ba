package com.obrafen.app

import androidx.compose.runtime.MutableState

/** Stop the recorder and send the voice note (to the reply being written, view-once if asked). */
internal fun sendRecording(
    actions: ChatActions, group: GroupUi?, recorder: VoiceRecorder, recording: MutableState<Boolean>,
    replyTo: MutableState<ChatMessage?>, voiceOnce: MutableState<Boolean>,
) {
    val rec = recorder.stop()
    recording.value = false
    // Nothing usable was captured (too short, or the microphone failed): nothing is sent.
    if (rec != null) {
        actions.onAttachReply(replyTo.value, voiceOnce.value)
        actions.onVoice(rec)
        replyTo.value = null
    }
    voiceOnce.value = false
}
