package com.obrafen.app

/**
 * Wraps the single user in a one-item list for the batch call.
 */
internal fun addGroupMembersAction(vm: AppViewModel, gid: Int, user: String): suspend () -> Unit = { vm.addGroupMembersNow(gid, listOf(user)) }
