package com.obrafen.app

/** Admin-configurable history share count. */
suspend fun setGroupHistoryCount(engine: GroupEngine, gid: Int, count: Int): Unit = engine.setHistoryCount(gid, count)
