/*
 * Shows a dialog for picking one friend or group to share to, filtered by a search field. Picking
 * a group row calls vm.shareTo with "g:" and its id, and picking a friend uses "f:". Dismissing
 * the dialog or pressing Cancel calls vm.cancelShare.
 */
package com.obrafen.app

/**
 * 分享选择：从好友与群组中选一个会话进行分享；样式同 ForwardPicker。
 */
@Composable
fun SharePicker(vm: AppViewModel) {
    var q by remember { mutableStateOf("") }
    // Case-insensitive match on the trimmed query; a blank query keeps everyone, so " an " matches
    // "Anna".
    val ppl = vm.friends.filter { q.isBlank() || it.displayName.contains(q.trim(), true) }
    val grp = vm.groups.filter { q.isBlank() || it.name.contains(q.trim(), true) }
    LcAlert(
        vm::cancelShare,
        title = { Text("Share") },
        body = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                LcField(q, { q = it }, Modifier.padding(bottom = 8.dp), "Search")
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // "Empty" only when both filtered lists are empty.
                    if (ppl.isEmpty() && grp.isEmpty())
                        item { Text("Empty", color = Lc.faint, modifier = Modifier.padding(8.dp)) }
                    // The "g" and "f" prefixes keep a group and a friend with the same id from
                    // sharing a list key.
                    items(grp.size, key = { "g" + grp[it].id }) { i ->
                        val g = grp[i]
                        UserRow(g.name, sub = "Group${if (g.roomRef.startsWith("mock:")) " · demo" else ""}",
                            hue = g.hue, mono = g.initials,
                            on = { vm.shareTo("g:${g.id}", toast = {}) })
                    }
                    items(ppl.size, key = { "f" + ppl[it].id }) { i ->
                        val f = ppl[i]
                        UserRow(f.displayName, sub = f.status, hue = f.hue, mono = f.initials,
                            on = { vm.shareTo("f:${f.id}", toast = {}) })
                    }
                }
            }
        },
        cancel = { TextButton(vm::cancelShare) { Text("Cancel") } },
    )
}
