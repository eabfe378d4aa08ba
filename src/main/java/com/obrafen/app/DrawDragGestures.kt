/*
 * Turns a finger drag into a stroke: the start point and each later position are divided by dw and
 * dh and gathered in the shared current list, which becomes a DrawStroke in strokes when the drag
 * ends.
 */
package com.obrafen.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectDrawDragGestures(
    drawing: MutableState<Boolean>,
    current: SnapshotStateList<Pair<Float, Float>>,
    dw: Float,
    dh: Float,
    strokes: SnapshotStateList<DrawStroke>,
    penColor: MutableState<Color>,
    penWidth: MutableState<Float>
) {
    // drawing is read only once, when the function is called; if it is false, no drag listener is
    // set up.
    if (!drawing.value) return
    // Drag positions are clamped to 0..1, so with dw 300 an x of 150 gives 0.5 and an x of 450
    // gives 1.
    detectDragGestures(
        onDragStart = { offset ->
            current.clear()
            current.add(offset.x / dw to offset.y / dh)
        },
        onDrag = { change, _ ->
            current.add(
                (change.position.x / dw).coerceIn(0f, 1f) to (change.position.y / dh).coerceIn(0f, 1f)
            )
        },
        onDragEnd = {
            if (current.isNotEmpty()) {
                // toList stores a copy of the points, because current is cleared right after this.
                strokes.add(
                    DrawStroke(
                        color = penColor.value.toArgb(),
                        width = penWidth.value,
                        points = current.toList()
                    )
                )
            }
            current.clear()
        },
        onDragCancel = { current.clear() }
    )
}
