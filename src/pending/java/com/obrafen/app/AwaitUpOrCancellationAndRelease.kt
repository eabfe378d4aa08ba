/*
 * Waits for the pointer to lift or the gesture to cancel, then marks the caller's shared flag as
 * released before returning the change.
 */
package com.obrafen.app

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

suspend fun AwaitPointerEventScope.awaitUpOrCancellationAndRelease(released: Ref.BooleanRef): PointerInputChange? {
    val change = waitForUpOrCancellation()
    // Set on cancellation too, when the change is null.
    released.element = true
    return change
}
