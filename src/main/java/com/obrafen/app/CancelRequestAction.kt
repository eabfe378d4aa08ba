/*
 * Answers the held friend request with "cancel" through the view model when invoked.
 */
package com.obrafen.app

/** Cancels a friend request. */
internal class CancelRequestAction(
    private val vm: AppViewModel,
    private val r: FriendRequest,
) : () -> Unit {
    override fun invoke() {
        vm.answerRequest(r, "cancel")
    }
}
