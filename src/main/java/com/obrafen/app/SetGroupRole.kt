/*
 * Forwards a role change for one group member to the engine.
 */
package com.obrafen.app

suspend fun setGroupRole(engine: GroupEngine, groupId: Int, userId: Int, role: String) {
    engine.setRole(groupId, userId, role)
}
