/*
 * Watches the call manager's state until cancelled: ringback while calling; once connecting or
 * active, sounds stop, audio is routed and the call service starts.
 */
package com.obrafen.app

import android.app.Application

import androidx.compose.runtime.snapshotFlow

suspend fun collectCallState(manager: CallManager, audio: CallAudio, app: Application) {
    // Reacts to every change of the call state.
    snapshotFlow { manager.state }.collect { st ->
        when (st) {
            CallState.Calling -> audio.ringback()
            CallState.Connecting, CallState.Active -> {
                audio.stopSounds()
                // Null info counts as a voice call.
                audio.route(manager.speaker, manager.info?.video == true)
                CallService.start(app)
            }
            else -> {}
        }
    }
}
