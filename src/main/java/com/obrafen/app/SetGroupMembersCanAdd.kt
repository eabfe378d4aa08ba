package com.obrafen.app

/** Members-can-add-participants. */
suspend fun setGroupMembersCanAdd(engine: GroupEngine, gid: Int, on: Boolean): Unit = engine.setMembersCanAdd(gid, on)
