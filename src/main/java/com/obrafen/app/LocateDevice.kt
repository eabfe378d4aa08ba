/*
 * Turns a pending locate flag into either a coordinate pair to send or an error message, doing the
 * lookup on the IO dispatcher.
 */
package com.obrafen.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolve the device's current location off the main thread, while a locate request is pending.
 */
suspend fun locateDevice(
    locating: MutableState<Boolean>,
    appCtx: Context,
    placeError: MutableState<String?>,
    placeToSend: MutableState<Pair<Double, Double>?>,
) {
    // Returns without touching any state when no request is pending.
    if (!locating.value) return
    val fix = withContext(Dispatchers.IO) { DeviceLocation.current(appCtx) }
    // Cleared before branching, so the flag ends false whether or not a position came back.
    locating.value = false
    if (fix != null) {
        placeToSend.value = fix
    } else {
        placeError.value = "Could not find where you are. Try again outside or near a window."
    }
}
