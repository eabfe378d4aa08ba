/*
 * Blocks a friend by id, reloads people data, then shows a blocked notice.
 */
package com.obrafen.app

internal class BlockFriendAction(
    private val friend: Friend,
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        Api.block(friend.id, true)
        model.refreshPeople()
        model.peopleMessage = "${friend.displayName} is blocked."
    }
}
