package com.obrafen.app

// Asks the messaging engine whether the given user has only web devices.
suspend fun hasOnlyWebDevicesCheck(engine: MessagingEngine, uid: Int): Boolean = engine.hasOnlyWebDevices(uid)
