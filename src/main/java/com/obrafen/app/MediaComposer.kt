/*
 * Shows a full-screen composer for a picked image or video before it is sent, with caption,
 * quality, view-once, a trim range for videos, split-part choices for long videos and a draw mode
 * for still images. MediaComposer holds all of this as Compose state keyed on the draft, so
 * opening a different draft resets it. The trim range and the part picks are written into the
 * MediaDraft as soon as they change. Caption, quality, view-once and strokes reach the caller only
 * through onSend. OnceChip, QualitySwitch and PartsStrip keep no state and report taps through
 * callbacks.
 */
package com.obrafen.app

import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import androidx.compose.material3.Text

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The only two pen widths. The width button flips between these exact values and tests penWidth
 * with ==, so penWidth must always hold one of them.
 */
private const val THIN = 0.008f
private const val THICK = 0.020f
/**
 * The draw-mode palette. A swatch is shown as selected by equality with penColor, and the default
 * pen color is the third entry, so it starts out highlighted.
 */
private val PEN_COLORS = listOf(
    Color.White, Color.Black, Color(0xFFFF3B30), Color(0xFFFFCC00),
    Color(0xFF34C759), Color(0xFF0A84FF), Color(0xFFFF2D55)
)

/**
 * Renders the composer for one draft. The canvas is handed to MediaComposerContent as state
 * holders, while the bars here read and write the same state.
 */
@Composable
fun MediaComposer(
    draft: MediaDraft,
    sizeText: (Boolean) -> String,
    onCancel: () -> Unit,
    /** Includes the drawn strokes. Empty means no drawing. */
    onSend: (caption: String, hd: Boolean, viewOnce: Boolean, drawings: List<DrawStroke>) -> Unit,
    showViewOnce: Boolean = true
) {
    // Keyed on draft only, so the caption and quality survive recomposition but start over (empty,
    // Standard) for each new draft.
    var caption by remember(draft) { mutableStateOf("") }
    var hd by remember(draft) { mutableStateOf(false) }
    // Split parts: a long video too big for the website in one piece is
    // cut into a few parts; all are sent by default, and the user may
    // untick any of them (draft.pick records the choice).
    val partCount = remember(draft, hd) {
        // Recomputed when hd changes because the quality is passed into the split count. Images
        // always count as a single part.
        if (draft.isVideo) VideoCompressor.splitCount(
            draft.durationMs, draft.size, draft.shortSide,
            VideoCompressor.Quality.of(hd), Build.VERSION.SDK_INT
        ) else 1
    }
    // Rebuilt with every part ticked whenever the draft or quality changes, and draft.pick is
    // overwritten right away. Switching quality therefore discards earlier unticks, and 3 parts
    // give [true, true, true].
    val picks = remember(draft, hd) {
        mutableStateListOf<Boolean>().apply { repeat(partCount) { add(true) } }.also { draft.pick = it.toList() }
    }
    // Trim: the stretch of a video that is kept, start and end in ms (the whole video at first).
    var trim by remember(draft) { mutableStateOf(0L to draft.durationMs) }
    // View once: default off; toggled in the bar above send.
    var viewOnce by remember(draft) { mutableStateOf(false) }

    // Draw mode: pen color and width, finished strokes and the stroke in progress.
    val editingState = remember(draft) { mutableStateOf(false) }
    // Both the holder and the delegate are kept: the holder goes to MediaComposerContent, and the
    // delegate is used by the bars here.
    var editing by editingState
    val penColorState = remember(draft) { mutableStateOf(Color(0xFFFF3B30)) }
    var penColor by penColorState
    val penWidthState = remember(draft) { mutableStateOf(THIN) }
    var penWidth by penWidthState
    // Finished strokes are what Undo removes and what onSend receives. currentStroke holds the
    // points of the stroke being drawn.
    val strokes = remember(draft) { mutableStateListOf<DrawStroke>() }
    val currentStroke = remember(draft) { mutableStateListOf<Pair<Float, Float>>() }

    // In draw mode Back only leaves draw mode, so it takes a second Back to cancel the whole
    // composer.
    BackHandler(onBack = { if (editing) editing = false else onCancel() })

    // The canvas is drawn first, so the top and bottom bars are layered above it.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The image canvas fills the padded area; the top and bottom bars
        // overlap the screen around it.
        BoxWithConstraints(
            Modifier.fillMaxSize().statusBarsPadding()
                .padding(top = 64.dp, bottom = if (editing) 96.dp else 150.dp)
        ) {
            // The bottom padding shrinks from 150dp to 96dp in draw mode, because the pen bar is
            // shorter than the options, so the canvas gets taller while drawing.
            MediaComposerContent(
                draft, editingState, currentStroke, strokes, penColorState, penWidthState
            )
        }

        // Top bar: close, and the pen button for still images with a preview.
        Row(
            Modifier.align(Alignment.TopStart).fillMaxWidth().statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The top bar swaps between composing (close, pen) and drawing (back, Undo, Done).
            if (!editing) {
                GlassCircle(LcIcons.close, onCancel)
                Spacer(Modifier.weight(1f))
                // Drawing is offered only for still images that have a preview to draw on.
                if (!draft.isVideo && draft.preview != null) {
                    GlassCircle(LcIcons.edit, { editing = true }, Modifier.semantics { contentDescription = I18n.tr("Draw") })
                }
            } else {
                GlassCircle(LcIcons.back, { editing = false })
                Spacer(Modifier.weight(1f))
                Text(
                    "Undo",
                    color = if (strokes.isEmpty()) Lc.muted else Color.White,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.lcClickable {
                        // Removes only the last finished stroke. A tap on an empty list does
                        // nothing, and the label is muted to show that.
                        if (strokes.isNotEmpty()) strokes.removeAt(strokes.lastIndex)
                    }.padding(10.dp)
                )
                // Done and the back arrow only leave draw mode. The strokes stay and are sent with
                // the media.
                Text(
                    "Done", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.lcClickable { editing = false }.padding(10.dp)
                )
            }
        }

        // Bottom: in draw mode pen color+width, otherwise options, size text, caption + send.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .navigationBarsPadding().imePadding().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (editing) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The selected swatch grows from 28dp to 34dp and gets a solid white ring.
                    PEN_COLORS.forEach { c ->
                        Box(
                            Modifier.size(if (c == penColor) 34.dp else 28.dp).clip(CircleShape)
                                .background(c)
                                .border(2.dp, if (c == penColor) Color.White else Color(0x66FFFFFF), CircleShape)
                                .lcClickable { penColor = c }
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    // One button toggles between the two widths.
                    Box(
                        Modifier.size(36.dp).clip(CircleShape).background(Color(0xFF1B2040))
                            .lcClickable { penWidth = if (penWidth == THIN) THICK else THIN },
                        contentAlignment = Alignment.Center
                    ) {
                        // The white dot inside previews the current width: 6dp for THIN, 14dp for
                        // THICK.
                        Box(Modifier.size(if (penWidth == THIN) 6.dp else 14.dp).clip(CircleShape).background(Color.White))
                    }
                }
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The caller can hide the view-once option, and viewOnce then stays false.
                    if (showViewOnce) {
                        OnceChip(viewOnce) { viewOnce = !viewOnce }
                    }
                    Spacer(Modifier.weight(1f))
                    QualitySwitch(hd) { hd = it }
                }
                // The trim handles set the stretch that is sent (there is no playback here, so no playhead).
                if (draft.isVideo && draft.durationMs > 0) {
                    // Passing -1L as the playhead position matches the note above that there is no
                    // playback here. The callback's third value is ignored. Each drag stores the
                    // range both in local state, which drives the label, and on the draft. The
                    // draft fields are written only once the handles move.
                    TrimBar(draft.uri, draft.durationMs, trim.first, trim.second, -1L, { s, e, _ ->
                        trim = s to e; draft.trimStart = s; draft.trimEnd = e
                    }, Modifier.semantics { contentDescription = I18n.tr("Trim") })
                    // The label under the trim bar shows the kept start and end.
                    Text("${trimClock(trim.first)} – ${trimClock(trim.second)}", color = Color(0xFFD0D0D8), fontSize = 13.sp)
                }
                // The strip appears only when the video has to be split.
                if (partCount > 1) {
                    // Flips the tapped part and stores a fresh snapshot on the draft, so the draft
                    // never holds the live state list.
                    PartsStrip(partCount, draft.durationMs, picks) { i ->
                        picks[i] = !picks[i]; draft.pick = picks.toList()
                    }
                }
                // Size text for the chosen quality.
                Text(
                    sizeText(hd),
                    color = Color(0xFFD0D0D8), fontSize = 13.sp, lineHeight = 17.sp,
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp)).background(Color(0x99000000))
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                )
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Input is cut to its first 1000 characters, so a longer paste is silently
                    // truncated.
                    BasicTextField(
                        value = caption, onValueChange = { caption = it.take(1000) },
                        modifier = Modifier.weight(1f),
                        textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
                        maxLines = 4, cursorBrush = SolidColor(Color.White),
                        decorationBox = { inner ->
                            Box(
                                Modifier.fillMaxWidth().heightIn(min = 44.dp)
                                    .clip(RoundedCornerShape(22.dp)).background(Color(0xCC1C1C1C))
                                    .border(1.dp, Lc.border, RoundedCornerShape(22.dp))
                                    .padding(horizontal = 16.dp, vertical = 11.dp),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                // The placeholder is drawn under the inner field only while the
                                // caption is empty.
                                if (caption.isEmpty()) Text("Add a caption...", color = Lc.muted, fontSize = 16.sp)
                                inner()
                            }
                        }
                    )
                    // Sends the caption without surrounding whitespace and a copy of the strokes
                    // taken at tap time. Trim and part choices are not passed here because they
                    // already live on the draft.
                    IconCircle(LcIcons.send, { onSend(caption.trim(), hd, viewOnce, strokes.toList()) },
                        Modifier.semantics { contentDescription = I18n.tr("Send") }, 44.dp, 18.dp, Color.White, Color.Black)
                }
            }
        }
    }
}

/**
 * A pill for the view-once option whose colors invert when checked: white fill with black text
 * when on, dark fill with white text when off.
 */
@Composable
internal fun OnceChip(checked: Boolean, onClick: () -> Unit) {
    // The whole row is one click target, so a tap on the badge or on the label toggles it.
    Row(
        Modifier.height(40.dp).clip(RoundedCornerShape(20.dp))
            .background(if (checked) Color.White else Color(0xCC1C1C1C))
            .border(1.dp, if (checked) Color.White else Lc.border, RoundedCornerShape(20.dp))
            .lcClickable(onClick = onClick).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(22.dp).clip(CircleShape)
                .border(1.6.dp, if (checked) Color.Black else Color.White, CircleShape),
            contentAlignment = Alignment.Center
        ) { Text("1", color = if (checked) Color.Black else Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(8.dp))
        Text("View once", color = if (checked) Color.Black else Color.White,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Standard ⇄ HD: a two-segment switch. */
@Composable
private fun QualitySwitch(hd: Boolean, onChange: (Boolean) -> Unit) {
    // The segments sit inside a 3dp inset, so their 17dp corners follow the 20dp outer pill.
    Row(
        Modifier.height(40.dp).clip(RoundedCornerShape(20.dp))
            .background(Color(0xCC1C1C1C))
            .border(1.dp, Lc.border, RoundedCornerShape(20.dp)).padding(3.dp),
    ) {
        // Each segment carries the hd value it stands for. A tap reports that value even if it is
        // already selected.
        listOf(false to "Standard", true to "HD").forEach { (value, label) ->
            val sel = hd == value
            Box(
                Modifier.fillMaxHeight().clip(RoundedCornerShape(17.dp))
                    .background(if (sel) Color.White else Color.Transparent)
                    .lcClickable { onChange(value) }.padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(label, color = if (sel) Color.Black else Color.White,
                    fontSize = 14.sp, fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium)
            }
        }
    }
}

/**
 * Formats milliseconds as minutes and zero-padded seconds. 125000 gives 2:05, and minutes do not
 * wrap at an hour, so 3720000 gives 62:00.
 */
private fun partTime(ms: Long): String =
    String.format("%d:%02d", ms / 60_000, (ms / 1000) % 60)

/**
 * The split parts of a long video, each labelled with its start time.
 * Tap a part to toggle whether it is sent.
 */
@Composable
private fun PartsStrip(partCount: Int, durationMs: Long, picks: List<Boolean>, onToggle: (Int) -> Unit) {
    // Parts split the width equally in one row, each tinted by its pick state.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp)).background(Color(0x99000000))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            "Too big for the website in one piece. It is split into $partCount parts. " +
                "Tap a part to skip it.",
            color = Color(0xFFD0D0D8), fontSize = 13.sp
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            for (i in 0 until partCount) {
                // A missing pick counts as ticked, so a picks list shorter than partCount cannot
                // throw here.
                val on = picks.getOrElse(i) { true }
                Box(
                    Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(8.dp))
                        .background(if (on) Color.White else Color(0x33FFFFFF))
                        .lcClickable { onToggle(i) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        partTime(i * durationMs / partCount),
                        color = if (on) Color.Black else Color(0xFFD0D0D8),
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
