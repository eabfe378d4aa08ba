/*
 * Sends a friend request, then confirms it and reloads outgoing requests.
 */
package com.obrafen.app

internal class AddFriendAction(
    private val user: UserRef,
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        // If this call throws, no message is set and nothing is cleared or reloaded.
        Api.sendFriendRequest(user.username)
        model.peopleMessage = "Request sent to ${user.displayName}."
        model.found = null
        model.outgoing = Api.outgoingRequests()
    }
}
