/*
 * Holds the state of a voice note being recorded by holding the mic, and draws the two pieces that
 * use it. rememberVoiceHold keeps one VoiceHold per key and relaunches runRecordingTimer each time
 * recording flips. MicButton passes the hold's recorder and states to a ChatScreenPressDetector
 * that handles the button's pointer input. ReplyAndRecordingLines reads those states to show the
 * elapsed time and the cancel hint, and flips voiceOnce through its chip.
 */
package com.obrafen.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/** Holding the mic to record a voice note, in a chat or a group. */
internal class VoiceHold {
    val recorder = VoiceRecorder()
    /**
     * Compose states, so every composable that reads them recomposes when the press detector or
     * the timer changes them.
     */
    val recording = mutableStateOf(false)
    val seconds = mutableStateOf(0)
    val holding = mutableStateOf(false)
    val slideCancel = mutableStateOf(false)
    val slideDx = mutableFloatStateOf(0f)
    val voiceOnce = mutableStateOf(false)
}

/** One [VoiceHold] per chat or group ([key]); its seconds count while recording. */
@Composable
internal fun rememberVoiceHold(key: Any): VoiceHold {
    // Keyed on key, so moving to another chat or group gives a new VoiceHold with its own recorder
    // and all states back at their start values.
    val hold = remember(key) { VoiceHold() }
    // Keyed on recording.value, so the effect is cancelled and started again on each change
    // between true and false.
    LaunchedEffect(hold.recording.value) { runRecordingTimer(hold.recording, hold.seconds) }
    return hold
}

/** Above the composer: the message being answered, and the recording's time while the mic is held. */
@Composable
internal fun ReplyAndRecordingLines(replyTo: MutableState<ChatMessage?>, hold: VoiceHold) {
    // Nothing is drawn for the reply when replyTo is null; the close button sets it back to null.
    replyTo.value?.let { r ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            RawText(I18n.tr("Reply") + ": " + r.preview(), Modifier.weight(1f), color = Lc.muted, fontSize = 13.sp, maxLines = 1)
            IconCircle(LcIcons.close, { replyTo.value = null }, size = 28.dp, iconSize = 14.dp)
        }
    }
    if (hold.recording.value) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Seconds are split into minutes and zero-padded seconds, so 75 is shown as "1:15".
        RawText("● %d:%02d   ".format(hold.seconds.value / 60, hold.seconds.value % 60) +
            I18n.tr(if (hold.slideCancel.value) "Release to cancel" else "Slide left to cancel"),
            Modifier.weight(1f), color = if (hold.slideCancel.value) Lc.danger else Lc.muted, fontSize = 13.sp)
        // Only visible while recording; each tap flips voiceOnce.
        OnceChip(hold.voiceOnce.value) { hold.voiceOnce.value = !hold.voiceOnce.value }
    }
}

/** The record button: held, it records; the first hold asks for the microphone. */
@Composable
internal fun MicButton(hold: VoiceHold, actions: ChatActions, group: GroupUi?, replyTo: MutableState<ChatMessage?>) {
    val appCtx = LocalContext.current.applicationContext
    // Read once when first composed; after that only the permission launcher's result updates it.
    val hasMic = remember { mutableStateOf(ContextCompat.checkSelfPermission(appCtx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) }
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasMic.value = it }
    // The slide distance for cancelling, 96 dp, turned into pixels for this screen's density.
    val cancelPx = with(LocalDensity.current) { 96.dp.toPx() }
    // Rebuilt when the permission result or actions change, so the detector always holds the
    // current hasMic value.
    val press = remember(hasMic.value, actions) {
        ChatScreenPressDetector(400L, mic, hasMic.value, hold.recorder, cancelPx, hold.recording, hold.seconds, hold.holding,
            hold.slideCancel, hold.slideDx, hold.voiceOnce, actions, group, replyTo)
    }
    // pointerInput is keyed on press, so a rebuilt detector restarts gesture handling.
    Box(Modifier.size(44.dp).clip(CircleShape).background(if (hold.recording.value) Lc.danger else Lc.accent).pointerInput(press) { press.block(this) }
        .semantics { contentDescription = I18n.tr("Record voice message") }, contentAlignment = Alignment.Center) {
        SvgIcon(LcIcons.mic, size = 20.dp, tint = Lc.onAccent)
    }
}
