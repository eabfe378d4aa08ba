/*
 * Passes the group id and mute end value straight to the engine's setMute.
 */
package com.obrafen.app

suspend fun setGroupMute(engine: GroupEngine, gid: Int, untilMs: Long): Unit = engine.setMute(gid, untilMs)
