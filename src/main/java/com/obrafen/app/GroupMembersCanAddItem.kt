/*
 * Draws one rounded settings row that controls whether ordinary members may add people to a group.
 * The switch shows info.membersCanAdd and sends each toggle to vm.setGroupMembersCanAdd, and
 * nothing is stored locally, so the shown position always comes from info.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class GroupMembersCanAddItem(private val info: GroupInfo, private val vm: AppViewModel) {

    /**
     * As a LazyItemScope extension, this must be called from inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Lc.raised).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Members can add people", color = Lc.fg, fontWeight = FontWeight.Bold)
                Text("Off: only admins can add people.", color = Lc.muted, fontSize = 12.sp)
            }
            // The new checked value is passed straight through; when it is false, the subtitle
            // says only admins can add people.
            Switch(
                checked = info.membersCanAdd,
                onCheckedChange = { vm.setGroupMembersCanAdd(it) },
            )
        }
    }
}
