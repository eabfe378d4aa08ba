/*
 * Callable action that, when invoked, writes its member into the shared target state.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState

internal class SetTargetMemberAction(
    private val member: GroupMember,
    private val target: MutableState<GroupMember?>
) {
    operator fun invoke() {
        target.value = member
    }
}
