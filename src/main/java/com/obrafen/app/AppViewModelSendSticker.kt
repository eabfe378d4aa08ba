/*
 * Sends a sticker through the engine, showing locally each message its two callbacks report, then
 * the returned one.
 */
package com.obrafen.app

/**
 * LegacyDeviceException gets its own error text, and afterOwnSend runs only after a failure.
 */
suspend fun AppViewModel.sendSticker(eng: MessagingEngine, c: Conversation, packId: String, stickerId: String, replyToMid: String?, replyServerId: Int?) { try { val msg = eng.sendSticker(c.id, c.otherUserId, packId, stickerId, replyToMid, replyServerId, { showLocal(it) }, { showLocal(it) }); showLocal(msg) } catch (e: Exception) { setChatError(if (e is LegacyDeviceException) "${c.displayName} uses a very old version of the app that cannot receive this." else "Could not send the sticker. It will be tried again."); afterOwnSend(c.id) } }
