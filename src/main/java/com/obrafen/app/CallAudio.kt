package com.obrafen.app

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

/**
 * The sounds and the audio path of a 1:1 call: the ringback tone while it rings out, then the
 * earpiece or the loudspeaker in communication mode; [release] gives the phone its audio back.
 */
class CallAudio(ctx: Context) {
    private val am = ctx.getSystemService(AudioManager::class.java)!!
    private var tone: ToneGenerator? = null

    fun ringback() {
        if (tone != null) return
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        // A phone without a tone generator rings out in silence.
        tone = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).also { it.startTone(ToneGenerator.TONE_SUP_RINGTONE) } }.getOrNull()
    }

    fun stopSounds() {
        tone?.let { runCatching { it.stopTone(); it.release() } }
        tone = null
    }

    /** The loudspeaker when [speaker] is on (a video call starts with it on), else the earpiece. */
    fun route(speaker: Boolean, video: Boolean) {
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = speaker
    }

    fun release() {
        stopSounds()
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = false
        am.mode = AudioManager.MODE_NORMAL
    }
}
