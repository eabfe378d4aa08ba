/*
 * Horizontal drag handler that writes the clamped offset into shared raw state and uses the fired
 * flag to limit the reply to one per gesture.
 */
package com.obrafen.app

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Sağa sürükle → yanıtla. Kayma 0..limit arasında tutulur; eşik (trigger) aşılınca
 * sürükleme başına bir kez titreşim verilir ve onReply çağrılır.
 */
internal suspend fun PointerInputScope.detectSwipeToReply(
    dragging: MutableState<Boolean>,
    fired: MutableState<Boolean>,
    raw: MutableState<Float>,
    limit: Float,
    trigger: Float,
    haptic: HapticFeedback,
    onReply: () -> Unit
) {
    // Drag start resets fired so each new gesture can trigger again, while end and cancel both
    // snap raw back to 0 and clear dragging.
    detectHorizontalDragGestures(
        onDragStart = {
            dragging.value = true
            fired.value = false
        },
        onDragEnd = { dragging.value = false; raw.value = 0f },
        onDragCancel = { dragging.value = false; raw.value = 0f },
        onHorizontalDrag = { change, amount ->
            change.consume()
            raw.value = (raw.value + amount).coerceIn(0f, limit)
            if (raw.value >= trigger && !fired.value) {
                // Set before the callbacks so later drag events past the trigger skip them: with
                // limit 120 and trigger 80, drags of +50 and +40 give raw 90 and fire once, and a
                // further +40 clamps raw to 120 without firing again.
                fired.value = true
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onReply()
            }
        }
    )
}
