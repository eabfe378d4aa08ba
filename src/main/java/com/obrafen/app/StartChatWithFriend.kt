/*
 * A no-argument callback that starts a view-model chat with one friend.
 */
package com.obrafen.app

class StartChatWithFriend(
    private val vm: AppViewModel,
    private val f: Friend,
) : () -> Unit {
    override fun invoke() = start()

    fun start() {
        vm.startChatWith(f)
    }
}
