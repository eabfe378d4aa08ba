/*
 * Turns a tap into a one-point DrawStroke in strokes, using the tap position divided by dw and dh,
 * plus the pen's current color as ARGB and its width.
 */
package com.obrafen.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectDrawTapGestures(
    drawing: MutableState<Boolean>,
    strokes: SnapshotStateList<DrawStroke>,
    dw: Float,
    dh: Float,
    penColor: MutableState<Color>,
    penWidth: MutableState<Float>
) {
    // drawing is checked once, at the call; when it is false, no tap listener is installed.
    if (!drawing.value) return
    detectTapGestures { offset ->
        strokes.add(
            DrawStroke(
                color = penColor.value.toArgb(),
                width = penWidth.value,
                points = listOf(offset.x / dw to offset.y / dh)
            )
        )
    }
}
