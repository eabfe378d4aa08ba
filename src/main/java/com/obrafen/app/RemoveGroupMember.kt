/*
 * Removes one user from a group by delegating to the group engine.
 */
package com.obrafen.app

suspend fun removeGroupMember(engine: GroupEngine, groupId: Int, userId: Int) {
    engine.remove(groupId, userId)
}
