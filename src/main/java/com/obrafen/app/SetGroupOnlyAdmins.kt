package com.obrafen.app

/** Only-admins-post. */
suspend fun setGroupOnlyAdmins(engine: GroupEngine, gid: Int, on: Boolean): Unit = engine.setOnlyAdminsPost(gid, on)
