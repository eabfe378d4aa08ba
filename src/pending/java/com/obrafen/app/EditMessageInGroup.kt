/*
 * Passes the caller's id, the message's mid and the new text to the engine's edit.
 */
package com.obrafen.app

suspend fun editMessageInGroup(message: ChatMessage, text: String, engine: GroupEngine, id: Int) {
    engine.edit(id, message.mid, text)
}
