package com.obrafen.app

/** Members-can-edit-info. */
suspend fun setGroupMembersCanEditInfo(engine: GroupEngine, gid: Int, on: Boolean): Unit = engine.setMembersCanEditInfo(gid, on)
