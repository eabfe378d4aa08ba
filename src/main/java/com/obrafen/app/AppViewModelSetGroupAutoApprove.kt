package com.obrafen.app

/** Turns a group's auto-approve on or off. */
suspend fun AppViewModel.setGroupAutoApprove(engine: GroupEngine, gid: Int, on: Boolean) { engine.setAutoApprove(gid, on) }
