/*
 * Removes a friend through Api, reloads people, then sets a confirmation message; if either call
 * throws, no message is set.
 */
package com.obrafen.app

suspend fun AppViewModel.removeFriendAndRefresh(friend: Friend) {
    Api.removeFriend(friend.id)
    refreshPeople()
    setPeopleMessage(friend.displayName + " was removed from your friends.")
}
