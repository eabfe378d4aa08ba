package com.obrafen.app

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

/** Press gesture, tap phase: waits for the finger to lift and marks the release. */
internal class ChatScreenUpWait(
    private val released: Ref.BooleanRef,
) {
    /**
     * released is set whether the finger lifted or the wait was cancelled. It stays false only
     * when a timeout interrupts the wait.
     */
    val block: suspend AwaitPointerEventScope.() -> PointerInputChange? = {
        val change = waitForUpOrCancellation()
        released.element = true
        change
    }
}
