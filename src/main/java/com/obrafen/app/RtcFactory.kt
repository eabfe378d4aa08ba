package com.obrafen.app

/** Factory for transports. */
fun interface RtcFactory {
    /**
     * Each created session reports its call events to the given events.
     */
    fun create(video: Boolean, turn: TurnConfig, events: RtcEvents): RtcSession
}
