/*
 * Draws the screen for the group call the user has joined, built from the state that
 * `vm.groupCalls` holds. The screen has a header with the group name, member count and elapsed
 * time, then a grid of tiles for the other participants, then a row of call controls, plus a local
 * video preview when the call is a video call. Each tile finds its remote video track, connection
 * status and display name through keys made from each member's (userId, deviceId) pair.
 * `TrackView` shows a WebRTC `VideoTrack` in Compose through a `SurfaceViewRenderer` that lives
 * only as long as its track, and `CallRound` draws each round control with its label.
 */
package com.obrafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Group call screen: a grid of participant tiles over a dark backdrop
 * plus the controls row (mute / speaker / camera / flip / leave).
 */

@Composable
fun GroupCallScreen(vm: AppViewModel) {
    // Returning early leaves the screen empty when there is no group-call state, and the next line
    // does the same when no call has been joined.
    val gc = vm.groupCalls ?: return
    val joined = gc.joined ?: return
    val names = vm.groupNamesOf(joined.groupId)
    val groupName = vm.groups.firstOrNull { it.id == joined.groupId }?.name ?: "Group call"
    val rtc = gc.rtc

    // Elapsed timer, ticking once a second while the call screen is up.
    val elapsedMs = remember { mutableLongStateOf(0L) }
    // Keyed on `callId`, so joining a different call restarts the loop, and leaving composition
    // cancels it. Each tick recomputes the time from `startedAt` instead of adding one second, so
    // lateness in `delay` never builds up.
    LaunchedEffect(joined.callId) {
        while (true) {
            elapsedMs.longValue = System.currentTimeMillis() - joined.startedAt
            delay(1000)
        }
    }

    // Remote participants (everyone but us).
    val myKey = "${vm.me?.id}:${vm.deviceIdOrZero()}"
    // A member is a (userId, deviceId) pair, and both parts are compared, so the same user joined
    // from another device still gets a tile.
    val remote = gc.members.filter { "${it.first}:${it.second}" != myKey }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0A0A0A))) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(groupName, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Example: 125,400 ms gives secs = 125 % 60 = 5 and mins = 2, shown as "2:05". Minutes
            // never wrap, so 3,660,000 ms shows as "61:00".
            val secs = (elapsedMs.longValue / 1000) % 60
            val mins = elapsedMs.longValue / 60000
            // This count includes the local user, while the grid below shows only `remote`.
            val count = gc.members.size
            Text(
                "$count in the call · %d:%02d".format(mins, secs),
                color = Lc.soft,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            // Call-level notice — a quiet line above the grid.
            gc.notice?.let {
                Text(it, color = Color(0xFFFFB4B4), fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
            }

            // Tile grid — one column for a single peer, else two.
            val cols = if (remote.size <= 1) 1 else 2
            // `weight(1f)` gives the grid all the height left over after the header, the notice
            // and the controls.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // When there are no remote members, `chunked` gives no rows, so this box alone
                // fills the grid area.
                if (remote.isEmpty()) {
                    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text("Waiting for others to join…", color = Lc.soft)
                    }
                }
                // Example: with three remote members and cols = 2, the rows are [a, b] and [c].
                // Each row has `weight(1f)`, so the rows split the height equally.
                remote.chunked(cols).forEach { row ->
                    Row(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { member ->
                            val key = "${member.first}:${member.second}"
                            // Tracks and connected use the same "userId:deviceId" key, names the
                            // user id alone. A peer with no track yet shows the avatar.
                            val track: VideoTrack? = rtc?.remoteVideo?.get(key)
                            Box(
                                modifier = Modifier.weight(1f).fillMaxHeight()
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(Color(0xFF1B2040)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // A video track is shown only in a video call. In an audio call
                                // every tile shows the avatar, even when a track exists.
                                if (track != null && joined.video) {
                                    TrackView(track = track, modifier = Modifier.fillMaxSize())
                                } else {
                                    // An unknown name shows as "?" in the avatar but as "…" in the
                                    // label below.
                                    Avatar(null, names[member.first] ?: "?", 72.dp)
                                }
                                val name = names[member.first] ?: "…"
                                // A member stays labelled "connecting" until its full
                                // "userId:deviceId" key appears in `gc.connected`.
                                val isConnected = gc.connected.contains(key)
                                Text(
                                    if (isConnected) name else "$name · connecting",
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    modifier = Modifier.align(Alignment.BottomStart).padding(8.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(Color(0x99000000))
                                        .padding(horizontal = 8.dp, vertical = 2.dp),
                                )
                            }
                        }
                        // This fills the missing slots in a short last row. For [c] with cols = 2,
                        // a spacer with weight 1 keeps c at half width, the same as the tiles
                        // above it.
                        if (row.size < cols) Spacer(modifier = Modifier.weight((cols - row.size).toFloat()))
                    }
                }
            }

            // Controls row: mic, speaker, camera, flip, leave.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Here `active` highlights the button while the user is muted. The Camera button
                // below inverts this and is highlighted while the camera is off.
                CallRound(
                    icon = if (gc.muted) LcIcons.micOff else LcIcons.mic,
                    label = "Mute", active = gc.muted, onClick = gc::toggleMute,
                )
                // The speaker flag is flipped first, and only then is the view model asked to
                // route audio.
                CallRound(
                    icon = LcIcons.volume, label = "Speaker", active = gc.speaker,
                    onClick = { gc.toggleSpeaker(); vm.routeGroupCallAudio() },
                )
                // Camera and Flip exist only in video calls, so an audio call shows three buttons.
                if (joined.video) {
                    CallRound(
                        icon = if (gc.cameraOn) LcIcons.video else LcIcons.ban,
                        label = "Camera", active = !gc.cameraOn, onClick = gc::toggleCamera,
                    )
                    CallRound(icon = LcIcons.flip, label = "Flip", active = false, onClick = gc::flip)
                }
                // The fixed red `color` overrides the active/idle background, and the 135°
                // rotation turns the phone icon into a hang-up glyph.
                CallRound(
                    icon = LcIcons.phoneFilled, label = "Leave", active = false,
                    color = Color(0xFFE5484D), rotation = 135f, onClick = gc::leave,
                )
            }
        }

        // Local PiP, top-end, only for video calls.
        if (joined.video) {
            // The preview is declared after the Column inside the Box, so it is laid out over the
            // grid's top-end corner. Nothing is drawn until the local track exists.
            val local = rtc?.localVideo
            if (local != null) {
                // `overlayMode` makes this SurfaceView compose above the tiles' surfaces, which
                // Compose order alone does not do for SurfaceViews. `mirror` flips the picture to
                // act like a selfie view.
                TrackView(
                    track = local, mirror = true, overlayMode = true,
                    modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(16.dp)
                        .size(90.dp, 130.dp).clip(RoundedCornerShape(12.dp)),
                )
            }
        }
    }
}

@Composable
private fun TrackView(track: VideoTrack, modifier: Modifier, mirror: Boolean = false, overlayMode: Boolean = false) {
    // The renderer is built once per track, in the factory: another track gets its own renderer,
    // and the old one is released from its own track. On release the sink is removed before the
    // renderer is released, and runCatching keeps a throwing removeSink from skipping release().
    key(track) { AndroidView(
        modifier = modifier,
        factory = { context ->
            SurfaceViewRenderer(context).apply {
                // The renderer is initialised with the shared EGL context before `addSink` at the
                // end of this block, so it is set up before any frame is delivered to it.
                init(WebRtcSession.egl.eglBaseContext, null)
                setEnableHardwareScaler(true)
                setMirror(mirror)
                if (overlayMode) setZOrderMediaOverlay(true)
                // Aspect-fill crops the video to fill the tile without letterboxing, so the edges
                // of the frame can be cut off.
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                track.addSink(this)
            }
        },
        onRelease = { renderer ->
            runCatching { track.removeSink(renderer) }
            renderer.release()
        },
    ) }
}

/**
 * With no `color`, the background is white when active and `Lc.glassLight` otherwise. A given
 * `color` always wins over both.
 */
@Composable
private fun CallRound(icon: LcIcon, label: String, active: Boolean = false, color: Color? = null, rotation: Float = 0f, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(58.dp).clip(CircleShape)
                .background(color ?: if (active) Color.White else Lc.glassLight)
                .lcClickable(pressedScale = 0.92f, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is tinted black only on the white active background, so it keeps contrast.
            // Any custom-coloured or idle button gets a white icon.
            SvgIcon(
                icon = icon,
                modifier = Modifier.graphicsLayerRotate(rotation),
                size = 22.dp,
                tint = if (color == null && active) Color.Black else Color.White,
            )
        }
        Text(label, color = Lc.soft, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * Rotation is applied in the graphics layer, so it changes only how the icon is drawn, never its
 * layout size. A value of 0 leaves the icon as it is.
 */
private fun Modifier.graphicsLayerRotate(deg: Float): Modifier =
    this.then(Modifier.graphicsLayer { rotationZ = deg })
