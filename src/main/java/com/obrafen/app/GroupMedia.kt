/*
 * Defines per-peer WebRTC media for a group call, with each connection addressed by a string key.
 * offer, accept and setAnswer carry the SDP exchange for one key, and addIce feeds remote
 * candidates to it. Events reports connection changes and local candidates back per peer. The
 * video properties expose the local track and the remote tracks keyed the same way.
 */
package com.obrafen.app

import org.json.JSONObject
import org.webrtc.VideoTrack

/**
 * Mediedelen av ett gruppsamtal: en WebRTC-förbindelse per motpart, identifierad med en nyckel.
 */
interface GroupMedia {
    /** Skapar ett SDP-erbjudande till motparten [key]. */
    suspend fun offer(key: String): String

    /** Besvarar motpartens erbjudande [remote] och returnerar SDP-svaret. */
    suspend fun accept(key: String, remote: String): String

    /** Sätter motpartens SDP-svar [remote]. */
    suspend fun setAnswer(key: String, remote: String)

    /** Lägger till en ICE-kandidat för [key]. */
    fun addIce(key: String, c: JSONObject)

    /** Tar bort förbindelsen till [key]. */
    fun remove(key: String)

    /** Lokala medieinställningar. */
    fun setMuted(muted: Boolean)
    /**
     * Like setMuted, these take no key, so they act on local media as a whole rather than on one
     * peer.
     */
    fun setCameraOn(on: Boolean)
    fun switchCamera()

    /** Stänger alla förbindelser. */
    fun close()

    /** Händelser från förbindelserna. */
    interface Events {
        /** Anslutningsläget för motparten [peer] har ändrats. */
        fun onState(peer: String, connected: Boolean)

        /** En lokal ICE-kandidat för motparten [peer]. */
        fun onIce(peer: String, candidate: JSONObject)
    }

    /** Lokalt videospår. */
    val localVideo: VideoTrack?

    /** Motparternas videospår per nyckel. */
    val remoteVideo: Map<String, VideoTrack>
}
