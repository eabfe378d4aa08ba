/*
 * Renders a full-screen Compose call screen from a CallUi snapshot, optional remote and local
 * WebRTC video tracks and a clock function. CallScreen builds a status line from the call state
 * and ticks an elapsed timer while the call is Active. It then shows either accept and decline
 * buttons for an incoming call or the in-call controls, and wires every button to a callback held
 * in CallUi. Round draws each circular button. VideoView wraps a WebRTC SurfaceViewRenderer: it
 * initialises the renderer with the shared EGL context from WebRtcSession.egl, attaches it as a
 * sink to the track, and detaches and releases it when Compose disposes the view.
 */
package com.obrafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Formats milliseconds as minutes:seconds with zero-padded seconds and no cap on minutes. For
 * example, 3,725,000 ms gives 3725000/60000 = 62 and 3725 % 60 = 5, so the text is "62:05".
 */
private fun timer(ms: Long): String = "%d:%02d".format(ms / 60000, ms / 1000 % 60)

@Composable
fun CallScreen(ui: CallUi, remoteTrack: VideoTrack? = null, localTrack: VideoTrack? = null, now: () -> Long = { System.currentTimeMillis() }) {
    // elapsed survives recomposition and only the effect below writes it, so once the call leaves
    // Active it keeps its last value.
    var elapsed by remember { mutableLongStateOf(0L) }
    // ui is captured, so the loop condition cannot change during one run. The loop ends only when
    // a change to state or connectedAt cancels the effect and restarts it. Each pass recomputes
    // from now() every 500 ms, so the shown second lags the real one by at most half a second.
    LaunchedEffect(ui.state, ui.connectedAt) { while (ui.state == CallState.Active && ui.connectedAt > 0) { elapsed = now() - ui.connectedAt; delay(500) } }
    // reconnecting is tested first, so its text overrides every state, including the Active timer.
    // States not listed show an empty string.
    val statusText = when {
        ui.reconnecting -> "Reconnecting…"; ui.state == CallState.Calling -> "Calling…"; ui.state == CallState.RingingOut -> "Ringing…"
        ui.state == CallState.RingingIn -> if (ui.info.video) "Incoming video call" else "Incoming call"
        ui.state == CallState.Connecting -> "Connecting…"; ui.state == CallState.Active -> timer(elapsed); else -> ""
    }

    // Two soft radial glows painted behind the call content
    Box(Modifier.fillMaxSize().background(Color(0xFF0B0E1F)).drawBehind {
        // Centres and radii scale with the drawn size. The gradient radius equals the circle
        // radius, so each glow fades to transparent exactly at the circle's edge.
        drawCircle(Brush.radialGradient(listOf(Lc.blue.copy(alpha = 0.28f), Color.Transparent), Offset(size.width * 0.15f, size.height * 0.2f), size.width * 0.8f), size.width * 0.8f, Offset(size.width * 0.15f, size.height * 0.2f))
        drawCircle(Brush.radialGradient(listOf(Lc.pink.copy(alpha = 0.22f), Color.Transparent), Offset(size.width * 0.9f, size.height * 0.75f), size.width * 0.8f), size.width * 0.8f, Offset(size.width * 0.9f, size.height * 0.75f))
    }, contentAlignment = Alignment.TopStart) {
        // The remote video is drawn first, so the text and buttons layer over it. It appears only
        // for an Active video call that has a track.
        if (ui.info.video && remoteTrack != null && ui.state == CallState.Active) VideoView(track = remoteTrack, modifier = Modifier.fillMaxSize(), mirror = false)
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                // The condition is the exact negation of the remote-video condition, so either the
                // avatar or the remote video fills the picture, never both.
                if (!ui.info.video || remoteTrack == null || ui.state != CallState.Active) Avatar(ui.info.peerAvatar, ui.info.peerName, 120.dp)
                Text(ui.info.peerName, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 20.dp))
                Text(statusText, color = Lc.soft, fontSize = 16.sp, modifier = Modifier.padding(top = 6.dp))
            }
            // While ringing in, decline and accept replace all in-call controls, and the accept
            // icon follows the call type.
            if (ui.state == CallState.RingingIn) {
                Row(Modifier.fillMaxWidth().padding(bottom = 32.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    Round(LcIcons.close, "Decline", false, Color(0xFFE5484D), 72, onClick = ui.onDecline)
                    Round(if (ui.info.video) LcIcons.videoFilled else LcIcons.phoneFilled, "Accept", false, Lc.green, 72, onClick = ui.onAccept)
                }
            } else {
                Row(Modifier.fillMaxWidth().padding(bottom = 16.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    Round(if (ui.muted) LcIcons.micOff else LcIcons.mic, "Mute", ui.muted, onClick = ui.onMute)
                    Round(LcIcons.volume, "Speaker", ui.speaker, onClick = ui.onSpeaker)
                    if (ui.info.video) {
                        // Like Mute, this button is highlighted while its feature is off, that is,
                        // when the camera is off.
                        Round(if (ui.cameraOn) LcIcons.video else LcIcons.ban, "Camera", !ui.cameraOn, onClick = ui.onCamera)
                        Round(LcIcons.flip, "Flip", onClick = ui.onFlip)
                    }
                }
                Row(Modifier.fillMaxWidth().padding(bottom = 32.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    // A 135-degree rotation tilts the filled phone glyph into the hang-up pose.
                    Round(LcIcons.phoneFilled, "End", false, Color(0xFFE5484D), 72, rotation = 135f, onClick = ui.onHangup)
                }
            }
        }
        // The local preview is placed last, so it sits above the column in the top-right corner.
        // It is hidden while an incoming call rings.
        if (ui.info.video && localTrack != null && ui.state != CallState.RingingIn) {
            VideoView(track = localTrack, modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(16.dp).size(110.dp, 160.dp).clip(RoundedCornerShape(12.dp)), mirror = true, overlay = true)
        }
    }
}

@Composable
private fun Round(icon: LcIcon, label: String, active: Boolean = false, color: Color? = null, size: Int = 64, rotation: Float = 0f, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // An explicit colour wins over active, and only plain inactive buttons get a border.
        Box(Modifier.size(size.dp).clip(CircleShape).background(color ?: if (active) Color.White else Lc.glassLight)
            .then(if (color != null || active) Modifier else Modifier.border(1.dp, Lc.glassBorder, CircleShape))
            .lcClickable(scale = 0.92f, onClick = onClick), contentAlignment = Alignment.Center) {
            // The glyph is 36% of the button size: 64 gives 23.04 dp and 72 gives 25.92 dp. It is
            // black only on the white active fill and white otherwise.
            SvgIcon(icon, Modifier.graphicsLayer { rotationZ = rotation }, (size * 0.36f).dp, if (color != null) Color.White else if (active) Color.Black else Color.White)
        }
        Text(label, color = Lc.soft, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

@Composable
private fun VideoView(track: VideoTrack, modifier: Modifier, mirror: Boolean, overlay: Boolean = false) {
    // The factory runs once per view, so later changes to track, mirror or overlay are not applied
    // to it. The media-overlay Z order lets the small preview surface draw above the full-screen
    // remote surface. removeSink is wrapped in runCatching so that an exception while detaching
    // cannot skip release().
    AndroidView(modifier = modifier, factory = { ctx ->
        SurfaceViewRenderer(ctx).apply { init(WebRtcSession.egl.eglBaseContext, null); setEnableHardwareScaler(true); setMirror(mirror); if (overlay) setZOrderMediaOverlay(true); setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL); track.addSink(this) }
    }, onRelease = { runCatching { track.removeSink(it) }; it.release() })
}
