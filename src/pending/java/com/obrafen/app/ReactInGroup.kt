/*
 * Sends a reaction string to a group message, keyed by group id and the message's mid.
 */
package com.obrafen.app

suspend fun reactInGroup(
    engine: GroupEngine,
    groupId: Int,
    message: com.obrafen.app.ChatMessage,
    next: String
) {
    engine.react(groupId, message.mid, next)
}
