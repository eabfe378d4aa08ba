/*
 * Waits for taps in a pointer input scope and handles each with an empty callback.
 */
package com.obrafen.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private object LcSheetTapDetector {
    suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
