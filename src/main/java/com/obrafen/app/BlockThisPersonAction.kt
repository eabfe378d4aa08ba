/*
 * Blocks the other person in a conversation, closes the chat, reloads people data and says where
 * to unblock them.
 */
package com.obrafen.app

internal class BlockThisPersonAction(
    private val conversation: Conversation,
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        Api.block(conversation.otherUserId, true)
        model.closeChat()
        model.refreshPeople()
        model.peopleMessage =
            "${conversation.displayName} is blocked. You can unblock them in " +
            "Settings > Blocked people."
    }
}
