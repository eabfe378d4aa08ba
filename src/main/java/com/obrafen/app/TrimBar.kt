/*
 * Draws a trim timeline for a video clip and formats times for display. Thumbnails are sampled off
 * the main thread into a state list that the strip redraws from. The strip is overlaid with dimmed
 * areas outside the range, frame lines, a playhead and two draggable handles. The handles never
 * change the range themselves: they report proposed start and end through onChange, and the bar
 * moves only when the caller passes the new values back in. trimClock turns milliseconds into a
 * minutes:seconds label.
 */
package com.obrafen.app

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Count of thumbnails sampled, which is also the number of equal-width cells in the strip.
 */
private const val TRIM_FRAMES = 8

/** Trim timeline for a clip: cached thumbnails + two draggable handles. */
@Composable
fun TrimBar(
    uri: Uri,
    durationMs: Long,
    startMs: Long,
    endMs: Long,
    playMs: Long,
    onChange: (Long, Long, Boolean) -> Unit, // (start, end, isStart)
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on uri, so a new clip starts with eight null slots. Cells stay dark grey until their
    // frame arrives.
    val frames = remember(uri) { mutableStateListOf<Bitmap?>().apply { repeat(TRIM_FRAMES) { add(null) } } }
    // Restarts when uri or durationMs changes, cancelling any sampling still running. A duration
    // change refills the same list.
    LaunchedEffect(uri, durationMs) {
        withContext(Dispatchers.IO) {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(context, uri)
                repeat(TRIM_FRAMES) { idx ->
                    val t = durationMs * 1000L * (2 * idx + 1) / (2 * TRIM_FRAMES)
                    val b = try {
                        // OPTION_CLOSEST_SYNC returns the nearest sync frame, so a thumbnail can
                        // differ from the exact time. A failure here leaves only this cell empty
                        // and the loop continues.
                        mmr.getFrameAtTime(t, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    } catch (e: Exception) { null }
                    val small = b?.let {
                        val w = 96
                        // Keeps the aspect ratio at 96 px wide, so a 1920×1080 frame becomes
                        // 96×54. The floor of 1 keeps very wide frames at a usable height.
                        val h = (it.height * w.toFloat() / it.width).toInt().coerceAtLeast(1)
                        Bitmap.createScaledBitmap(it, w, h, true)
                    }
                    // The guard skips any index beyond the list's current size.
                    if (idx < frames.size) frames[idx] = small
                }
            } catch (e: Exception) { /* ignore */ } finally {
                // Runs even when setDataSource throws, so the retriever is released on every path.
                mmr.release()
            }
        }
    }

    BoxWithConstraints(modifier.fillMaxWidth().height(56.dp)) {
        val density = LocalDensity.current
        // Matches the Row's horizontal padding and the handle width, so each handle can sit in the
        // margin beside the track.
        val pad = with(density) { 18.dp.toPx() }
        val fullPx = with(density) { maxWidth.toPx() }
        // The floor of 1 px keeps the drag maths from dividing by zero before layout has a real
        // width.
        val trackPx = (fullPx - 2 * pad).coerceAtLeast(1f)
        val durSafe = durationMs.coerceAtLeast(1L)
        // Smallest allowed distance between start and end: 1 s, or the whole clip if it is
        // shorter.
        val minGap = min(1_000L, durSafe)
        // The pointerInput blocks restart only when trackPx or durSafe change. These holders let
        // their running gestures read the latest start, end and callback.
        val curStart = rememberUpdatedState(startMs)
        val curEnd = rememberUpdatedState(endMs)
        val cb = rememberUpdatedState(onChange)
        // Pixel offsets from the track's left edge. With 2,500 ms of 10,000 ms on a 300 px track,
        // the start falls at 75 px.
        val startPx = startMs.toFloat() / durSafe * trackPx
        val endPx = endMs.toFloat() / durSafe * trackPx

        Row(
            Modifier
                .padding(horizontal = 18.dp)
                .fillMaxSize()
                .clip(RoundedCornerShape(4.dp)),
        ) {
            for (i in 0 until TRIM_FRAMES) {
                val b = frames.getOrNull(i)
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(Color(0xFF222222)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (b != null) {
                        Image(
                            b.asImageBitmap(),
                            null,
                            Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }

        // Dims the part before the start. The next box dims from the end to the track's right
        // edge.
        Box(Modifier.offset { IntOffset(pad.toInt(), 0) }.width(with(density) { startPx.toDp() }).fillMaxHeight()
            .background(Color(0xB3000000)))
        Box(Modifier.offset { IntOffset((pad + endPx).toInt(), 0) }
            .width(with(density) { (trackPx - endPx).coerceAtLeast(0f).toDp() }).fillMaxHeight()
            .background(Color(0xB3000000)))

        // The top and bottom white lines span only the selected range.
        val gap = endPx - startPx
        Box(
            Modifier
                .offset { IntOffset((pad + startPx).toInt(), 0) }
                .width(with(density) { gap.coerceAtLeast(0f).toDp() })
                .height(2.dp)
                .background(Color.White))
        Box(
            Modifier
                .offset { IntOffset((pad + startPx).toInt(), 0) }
                .width(with(density) { gap.coerceAtLeast(0f).toDp() })
                .height(2.dp)
                .align(Alignment.BottomStart)
                .background(Color.White))

        // The playhead is drawn only inside the selection. It is shifted 1.5 px left so it sits
        // centred on its time.
        if (playMs in startMs..endMs) {
            val px = pad + (playMs.toFloat() / durSafe) * trackPx
            Box(
                Modifier
                    .offset { IntOffset((px - 1.5f).toInt(), 0) }
                    .width(3.dp).fillMaxHeight()
                    .background(Color.White),
            )
        }

        // Offset by startPx without pad, so the 18 dp handle fills the margin and its right edge
        // meets the start position.
        Box(
            Modifier
                .offset { IntOffset(startPx.toInt(), 0) }
                .width(18.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp))
                .background(Color.White)
                .pointerInput(trackPx, durSafe) {
                    // accum holds the total drag since the grab. Each update is base plus that
                    // total, so rounding never builds up. On a 300 px track for 10,000 ms, 30 px
                    // moves the start by 1,000 ms, clamped to the range 0 to end minus minGap.
                    var accum = 0f
                    var base = 0L
                    detectDragGestures(
                        onDragStart = {
                            accum = 0f
                            base = curStart.value
                            cb.value(base, curEnd.value, true) // signal grab
                        },
                        onDrag = { change, drag ->
                            change.consume()
                            accum += drag.x
                            val proposed = base + (accum / trackPx) * durSafe
                            val newStart = proposed.roundToLong()
                                .coerceIn(0, (curEnd.value - minGap).coerceAtLeast(0))
                            cb.value(newStart, curEnd.value, true)
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Grip mark centred on the handle.
            Box(Modifier.width(3.dp).height(22.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFF888888)))
        }

        Box(
            Modifier
                .offset { IntOffset((pad + endPx).toInt(), 0) }
                .width(18.dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp))
                .background(Color.White)
                .pointerInput(trackPx, durSafe) {
                    // Mirrors the start handle. The new end is clamped between start plus minGap
                    // (capped at durSafe) and durSafe, and isStart is false.
                    var accum = 0f
                    var base = 0L
                    detectDragGestures(
                        onDragStart = {
                            accum = 0f
                            base = curEnd.value
                            cb.value(curStart.value, base, false) // signal grab
                        },
                        onDrag = { change, drag ->
                            change.consume()
                            accum += drag.x
                            val proposed = base + (accum / trackPx) * durSafe
                            val newEnd = proposed.roundToLong()
                                .coerceIn((curStart.value + minGap).coerceAtMost(durSafe), durSafe)
                            cb.value(curStart.value, newEnd, false)
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Grip mark centred on the end handle.
            Box(Modifier.width(3.dp).height(22.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFF888888)))
        }
    }
}

/**
 * Integer division drops the milliseconds, so 125,900 gives "2:05". Minutes keep counting past 59,
 * with no hours field.
 */
fun trimClock(ms: Long): String {
    val s = (ms / 1000).toInt(); return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}
