// Stand-in for libwebrtc's Java audio device module (device and media engine stand-in): records
// the options; nothing is played or recorded. Robolectric's audio shadows stand for AudioManager.
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule

class JavaAudioDeviceModule private constructor(val hardwareAec: Boolean, val hardwareNs: Boolean) : AudioDeviceModule {
    class Builder internal constructor(private val ctx: Context) {
        private var aec = false
        private var ns = false
        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = apply { aec = use }
        fun setUseHardwareNoiseSuppressor(use: Boolean) = apply { ns = use }
        fun createAudioDeviceModule(): AudioDeviceModule = JavaAudioDeviceModule(aec, ns)
    }
    companion object {
        @JvmStatic fun builder(ctx: Context) = Builder(ctx)
    }
}
