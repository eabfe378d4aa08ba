package com.obrafen.app

import androidx.compose.material3.Text

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

/**
 * The media stage: the picked photo fitted into the box, a play badge for video, or a
 * placeholder while there is no preview. Strokes are captured over the drawn photo rect and
 * painted from points normalized to that rect.
 */
@Composable
fun BoxWithConstraintsScope.MediaComposerContent(
    draft: MediaDraft,
    drawing: MutableState<Boolean>,
    current: SnapshotStateList<Pair<Float, Float>>,
    strokes: SnapshotStateList<DrawStroke>,
    penColor: MutableState<Color>,
    penWidth: MutableState<Float>,
) {
    val bitmap = draft.preview
    if (bitmap == null) {
        // No preview: show the media kind and its name instead.
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SvgIcon(
                if (draft.isVideo) LcIcons.video else LcIcons.image,
                size = 48.dp,
                tint = Lc.muted,
            )
            Text(
                draft.name,
                Modifier.padding(top = 8.dp),
                color = Lc.muted,
                fontSize = 14.sp,
            )
        }
        // Without a preview there is no capture layer, so nothing can be drawn.
        return
    }

    val density = LocalDensity.current
    val boxW = with(density) { maxWidth.toPx() }
    val boxH = with(density) { maxHeight.toPx() }
    // Same rule as ContentScale.Fit, so this rect matches the pixels the Image draws. For example,
    // a 1000x800 box and a 2000x1000 bitmap give a scale of 0.5, a 1000x500 drawn rect and offY
    // 150.
    val fitScale = min(boxW / bitmap.width, boxH / bitmap.height)
    val drawnW = bitmap.width * fitScale
    val drawnH = bitmap.height * fitScale
    val offX = (boxW - drawnW) / 2f
    val offY = (boxH - drawnH) / 2f
    // Converted again only when the preview bitmap changes, not on every recomposition.
    val image = remember(bitmap) { bitmap.asImageBitmap() }

    Image(
        bitmap = image,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
    )
    if (draft.isVideo) {
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(64.dp)
                .clip(CircleShape)
                .background(Color(0x99000000)),
            contentAlignment = Alignment.Center,
        ) {
            SvgIcon(LcIcons.play, size = 26.dp, tint = Color.White)
        }
    }

    // The drawing layer sits exactly over the drawn photo rect; the Canvas paints the finished
    // strokes and the one in progress.
    val captureKey = arrayOf(drawing.value, penColor.value, penWidth.value, drawnW, drawnH)
    val overlay = Modifier
        .offset { IntOffset(offX.toInt(), offY.toInt()) }
        .size(
            with(density) { drawnW.toDp() },
            with(density) { drawnH.toDp() },
        )
    // Both handlers restart whenever drawing, pen colour, pen width or the drawn size changes,
    // because those values are their pointerInput keys. They share the drawn size so stored
    // points stay normalized to the photo rect.
    val captureModifier = overlay
        .pointerInput(*captureKey) { detectDrawDragGestures(drawing, current, drawnW, drawnH, strokes, penColor, penWidth) }
        .pointerInput(*captureKey) { detectDrawTapGestures(drawing, strokes, drawnW, drawnH, penColor, penWidth) }
    // The Canvas reads strokes, current and the pen state, so it repaints when any of them
    // changes.
    Canvas(modifier = captureModifier) {
        // Finished strokes first, then the stroke in progress.
        for (stroke in strokes) {
            paintStroke(this, stroke.points, Color(stroke.color), stroke.width)
        }
        paintStroke(this, current, penColor.value, penWidth.value)
    }
}

// Points are normalized to the canvas size; the width is a fraction of the canvas width.
// A single point is drawn as a dot.
private fun paintStroke(scope: DrawScope, list: List<Pair<Float, Float>>, color: Color, width: Float) {
    // An empty list, such as having no stroke in progress, paints nothing.
    if (list.isEmpty()) return
    // The width scales with the canvas. For example, 0.01 on a 500 px wide canvas gives a 5 px
    // line.
    val stroke = Stroke(width * scope.size.width, cap = StrokeCap.Round, join = StrokeJoin.Round)
    if (list.size == 1) {
        // Radius is half the stroke width, so a tap looks like a round-capped line of zero length.
        scope.drawCircle(
            color, stroke.width / 2,
            Offset(list[0].first * scope.size.width, list[0].second * scope.size.height)
        )
        return
    }
    val path = Path().apply {
        moveTo(list[0].first * scope.size.width, list[0].second * scope.size.height)
        for (index in 1 until list.size) lineTo(
            list[index].first * scope.size.width, list[index].second * scope.size.height
        )
    }
    scope.drawPath(path, color, style = stroke)
}
