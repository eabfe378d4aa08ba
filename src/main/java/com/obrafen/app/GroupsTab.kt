/*
 * Lists the view model's groups, sorted by GroupRowSortKeyComparator, as cards under a title whose
 * plus button clears vm.groupError and then sets vm.newGroupOpen; tapping a card calls
 * vm.openGroup with that group's id.
 */
package com.obrafen.app

import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The groups tab: every group I am in, newest activity first. */
@Composable
fun GroupsTab(vm: AppViewModel) {
    // sortedWith returns a new list and leaves vm.groups untouched; the sort runs again on every
    // recomposition of the tab.
    val rows = vm.groups.sortedWith(GroupRowSortKeyComparator())
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ScreenTitle("Groups", null, Modifier.weight(1f))
            IconCircle(LcIcons.plus, { vm.groupError = null; vm.newGroupOpen = true }, Modifier.padding(end = 16.dp).semantics { contentDescription = I18n.tr("New group") }, size = 40.dp, iconSize = 18.dp)
        }
        if (rows.isEmpty()) Text(I18n.tr("No groups yet."), Modifier.padding(24.dp), color = Lc.muted, fontSize = 15.sp)
        LazyColumn(Modifier.fillMaxSize()) {
            // Keys keep each card's state with its group when the order changes; LazyColumn
            // rejects duplicate keys, so group ids must be unique.
            items(rows, key = { it.id }) { g ->
                FlatCard(Modifier.fillMaxWidth(), { vm.openGroup(g.id) }) {
                    // The row key is the id prefixed with "g" (group 7 gives "g7"); the trailing
                    // () draws the composable that ChatsListGroupContent returns.
                    ChatsListGroupContent(g, vm.profileId, ListRow("g${g.id}", g.sortKey, 0L, false, false, group = g))()
                }
            }
        }
    }
}
