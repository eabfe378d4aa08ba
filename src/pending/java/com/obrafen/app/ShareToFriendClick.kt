/*
 * Click callback that hands the captured friend to the view model's shareToFriend.
 */
package com.obrafen.app

import kotlin.jvm.functions.Function0

internal class ShareToFriendClick(val vm: AppViewModel, val f: Friend) : Function0<Unit> {
    override fun invoke() { vm.shareToFriend(f) }
}
