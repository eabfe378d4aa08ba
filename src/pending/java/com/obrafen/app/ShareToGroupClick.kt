package com.obrafen.app

import kotlin.jvm.functions.Function0

/**
 * Click handler that shares to group g, passing only its id.
 */
internal class ShareToGroupClick(vm: AppViewModel, g: GroupRow) : Function0<Unit> {
    val vm = vm
    val g = g
    override fun invoke() { vm.shareToGroup(g.id) }
}
