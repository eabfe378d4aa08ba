/*
 * Declares a call's peer transport: suspending SDP offer and answer steps, ICE candidates passed
 * as JSON, media toggles, and close.
 */
package com.obrafen.app

import org.json.JSONObject

/** Minimal peer transport used by a call. */
interface RtcSession {
    suspend fun createOffer(): String
    suspend fun acceptOffer(sdp: String): String
    suspend fun setAnswer(sdp: String)
    fun addIce(candidate: JSONObject)
    fun setMuted(muted: Boolean)
    fun setCameraOn(on: Boolean)
    fun switchCamera()
    fun close()
}
