/*
 * When a locate request is set, reads the device location off the main thread, then clears the
 * request and sets either the place to send or an error message.
 */
package com.obrafen.app

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun locateEffect(
    locating: MutableState<Boolean>,
    appCtx: Context,
    placeError: MutableState<String>,
    placeToSend: MutableState<Pair<Double, Double>?>,
) {
    if (!locating.value) return
    val loc = withContext(Dispatchers.IO) { DeviceLocation.current(appCtx) }
    locating.value = false
    if (loc == null) {
        placeError.value = "Could not find where you are. Try again outside or near a window."
    } else {
        placeToSend.value = loc
    }
}
