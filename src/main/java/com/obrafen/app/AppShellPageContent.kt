/*
 * Renders the tab for a pager page, giving every tab the shared view model and the chats tab the
 * drawer flag.
 */
package com.obrafen.app

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AppShellPageContent(
    private val vm: AppViewModel,
    private val unread: Int,
    private val drawerState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: PagerScope, page: Int) {
        // Pages 0 to 2 are fixed; any other index, negative ones included, shows the calls tab.
        when (page) {
            0 -> ChatsTab(vm, onOpenSidebar = { drawerState.value = true }, unread = unread)
            1 -> StatusesTab(vm)
            2 -> GroupsTab(vm)
            else -> CallsTab(vm)
        }
    }
}
