package com.obrafen.app

import kotlin.jvm.functions.Function0

/**
 * Click handler that shares to friend f, passing the whole Friend.
 */
internal class ShareToFriendClick(vm: AppViewModel, f: Friend) : Function0<Unit> {
    val vm = vm
    val f = f
    override fun invoke() { vm.shareToFriend(f) }
}
