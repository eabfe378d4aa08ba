/*
 * Suspends while the given GroupEngine runs receive for the group id, returning nothing.
 */
package com.obrafen.app

suspend fun fetchGroupCallKeys(ge: GroupEngine, groupId: Int) {
        ge.receive(groupId)
    }
