/*
 * Turns the group invite section into a lazy-list item, passing the view model and only the id
 * from the group info.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GroupInviteItem(
    private val vm: AppViewModel,
    private val info: GroupInfo
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        GroupInviteSection(vm, info.id)
    }
}
