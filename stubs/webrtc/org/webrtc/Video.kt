// Stand-in for libwebrtc's EGL context, cameras, capturers and video view (device and media engine
// stand-in): the cameras are the ones the phone's CameraManager lists; nothing is captured or drawn.
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.SurfaceView

interface EglBase {
    interface Context
    val eglBaseContext: Context
    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
        }
    }
}

class SurfaceTextureHelper private constructor(val threadName: String) {
    fun dispose() {}
    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper(threadName)
    }
}

interface VideoCapturer {
    fun initialize(helper: SurfaceTextureHelper?, context: android.content.Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler
    interface CameraSwitchHandler
    fun switchCamera(handler: CameraSwitchHandler?)
}

class Camera2Enumerator(context: android.content.Context) {
    private val cameras = context.getSystemService(CameraManager::class.java)!!

    val deviceNames: Array<String> get() = runCatching { cameras.cameraIdList }.getOrDefault(emptyArray())

    fun isFrontFacing(name: String): Boolean = runCatching {
        cameras.getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
    }.getOrDefault(false)

    fun createCapturer(name: String, handler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? =
        if (name in deviceNames) Capturer(name) else null

    /** Remembers which camera it would capture from; [switchCamera] moves to the next one. */
    private inner class Capturer(var camera: String) : CameraVideoCapturer {
        var capturing = false
        override fun initialize(helper: SurfaceTextureHelper?, context: android.content.Context, observer: CapturerObserver) {}
        /**
         * Only sets a flag: no camera is opened and no frames reach the observer, unlike
         * libwebrtc's capturer.
         */
        override fun startCapture(width: Int, height: Int, framerate: Int) { capturing = true }
        override fun stopCapture() { capturing = false }
        override fun dispose() { capturing = false }
        /**
         * The handler is never called, whereas libwebrtc reports the switch to it; with only one
         * camera this does nothing instead of reporting an error.
         */
        override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {
            val names = deviceNames
            if (names.size > 1) camera = names[(names.indexOf(camera) + 1) % names.size]
        }
    }
}

object RendererCommon {
    interface RendererEvents
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}

/** A plain SurfaceView that would draw the frames of the tracks it is a sink of. */
class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    /**
     * Empty, unlike libwebrtc, where init sets up the EGL renderer that draws frames.
     */
    fun init(sharedContext: EglBase.Context?, events: RendererCommon.RendererEvents?) {}
    fun setEnableHardwareScaler(enabled: Boolean) {}
    fun setMirror(mirror: Boolean) {}
    fun setScalingType(type: RendererCommon.ScalingType) {}
    fun release() {}
}
