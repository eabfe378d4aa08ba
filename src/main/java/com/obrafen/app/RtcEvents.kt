package com.obrafen.app

import org.json.JSONObject

/** Callbacks a transport raises during a call. */
interface RtcEvents {
    /**
     * Candidates are JSONObjects, the same form RtcSession.addIce takes.
     */
    fun onIce(candidate: JSONObject)
    fun onConnected()
    fun onDisconnected()
    fun onFailed()
}
