/*
 * Builds suspend actions that add usernames to a group; the factory wraps one username in a list
 * and hands it to the model.
 */
package com.obrafen.app

private class AddGroupMembersAction(
    private val usernames: List<String>,
) {
    suspend operator fun invoke(engine: GroupEngine, groupId: Int) {
        engine.addMembers(groupId, usernames)
    }
}

internal fun addGroupMembersAction(vm: AppViewModel, gid: Int, user: String): suspend () -> Unit = { vm.addGroupMembersNow(gid, listOf(user)) }
