/*
 * Answers a friend request, then reloads people data.
 */
package com.obrafen.app

internal class AnswerRequestAction(
    private val request: FriendRequest,
    private val action: String,
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        Api.answerRequest(request.id, action)
        model.refreshPeople()
        // Only the exact string "accept" sets a message; other answers leave the message
        // unchanged.
        if (action == "accept") {
            model.peopleMessage = "You and ${request.displayName} are friends now."
        }
    }
}
