/*
 * Returns a suspend action that asks the view model to create an invite for group gid.
 */
package com.obrafen.app

internal fun makeGroupInviteAction(vm: AppViewModel, gid: Int): suspend () -> Unit = { vm.makeGroupInvite(gid) }
