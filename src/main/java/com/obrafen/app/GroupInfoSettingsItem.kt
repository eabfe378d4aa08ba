/*
 * Draws one lazy-list row for a group's setting that only admins can post. The switch reads its
 * position from the passed GroupInfo and forwards each toggle to AppViewModel.setGroupOnlyAdmins.
 * It keeps no local state, so the switch moves only when the caller recomposes it with an updated
 * GroupInfo.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.GroupInfoSettingsItem(
    info: GroupInfo,
    vm: AppViewModel,
) {
    // Remembered per vm, so the same callback is passed to the Switch on each recomposition.
    val onToggleAdminsOnly = remember(vm) { { v: Boolean ->
        vm.setGroupOnlyAdmins(v)
    } }
    // The clip comes before the background so the raised colour is drawn with the rounded corners.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Lc.raised)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all the width left over, which pushes the Switch to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text("Only admins can send",
                color = Lc.fg, fontWeight = FontWeight.Bold)
            Text("Everyone else can read but not write.",
                color = Lc.muted, fontSize = 12.sp)
        }
        Switch(checked = info.onlyAdminsPost, onCheckedChange = onToggleAdminsOnly)
    }
}
