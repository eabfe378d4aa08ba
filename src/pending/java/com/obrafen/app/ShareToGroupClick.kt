/*
 * Click callback passing only the captured group's id to the view model's shareToGroup.
 */
package com.obrafen.app

import kotlin.jvm.functions.Function0

internal class ShareToGroupClick(val vm: AppViewModel, val g: GroupRow) : Function0<Unit> {
    override fun invoke() { vm.shareToGroup(g.id) }
}
