/*
 * Shows a dialog for forwarding one message to several friends and groups at once. The search text
 * filters both lists, and groups are listed before friends. Each choice is kept in one shared list
 * as a key: "g" plus the group id, or "f" plus the friend id. On confirm, the keys are matched
 * back to friends and group ids and passed to vm.forwardMany.
 */
package com.obrafen.app

import androidx.compose.foundation.clickable

import androidx.compose.foundation.layout.fillMaxWidth

import androidx.compose.foundation.layout.Row

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** 转发选择：多选好友与群组，把消息转发过去。 */
@Composable
fun ForwardPicker(vm: AppViewModel, m: ChatMessage, onClose: () -> Unit) {
    // Matching is case-insensitive on the trimmed text, and a blank query shows everything; for
    // example, " ann " matches "Anna".
    var q by remember { mutableStateOf("") }
    // The choices are stored apart from the filtered lists, so a choice stays selected after a new
    // search hides its row.
    val picked = remember { mutableStateListOf<String>() }
    val ppl = vm.friends.filter { q.isBlank() || it.displayName.contains(q.trim(), true) }
    val grp = vm.groups.filter { q.isBlank() || it.name.contains(q.trim(), true) }

    // 选中标记：选中用强调色，未选中用底色。
    @Composable fun Tick(on: Boolean) {
        Box(Modifier.size(22.dp).clip(CircleShape).background(if (on) Lc.accent else Lc.raised))
    }

    LcAlert(
        onClose,
        title = { Text("Forward") },
        body = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                LcField(q, { q = it }, Modifier.padding(bottom = 8.dp), "Search")
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // The placeholder appears only when neither list has a match.
                    if (ppl.isEmpty() && grp.isEmpty())
                        item { Text("Empty", color = Lc.muted, modifier = Modifier.padding(8.dp)) }
                    // The "g" and "f" prefixes stop a group and a friend with the same id from
                    // clashing, both as list keys and as choices.
                    items(grp.size, key = { "g" + grp[it].id }) { i ->
                        val g = grp[i]
                        val k = "g" + g.id
                        // remember(k) keeps the click handler built for this key across
                        // recompositions.
                        Row(Modifier.fillMaxWidth().clickable(onClick = remember(k) { ForwardPickerToggle(picked, k) }).padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Avatar(null, g.name, 40.dp)
                            Text(g.name, Modifier.padding(start = 12.dp).weight(1f), color = Lc.fg)
                            Tick(picked.contains(k))
                        }
                    }
                    // Friend rows read and change the same choice list as the group rows.
                    val friendRow = ForwardPickerFriendItem(ppl, picked)
                    items(ppl.size, key = { "f" + ppl[it].id }) { i -> friendRow(this, i) }
                }
            }
        },
        confirm = {
            TextButton({
                // Matching runs over the full lists rather than the filtered ones, so hidden
                // choices are still forwarded and counted in "Forward to N".
                val fs = vm.friends.filter { picked.contains("f" + it.id) }
                val gs = vm.groups.filter { picked.contains("g" + it.id) }.map { it.id }
                vm.forwardMany(m, fs, gs); onClose()
            }, enabled = picked.isNotEmpty()) { Text(if (picked.isEmpty()) "Forward" else "Forward to ${picked.size}") }
        },
        cancel = { TextButton(onClose) { Text("Cancel") } },
    )
}

