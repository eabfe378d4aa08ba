/*
 * Draws one rounded group-settings row with a bold title, a muted caption and a switch that lets
 * invite-link users join without approval. The switch keeps no state of its own: its position
 * comes from info.autoApprove, and each toggle sends the requested value to
 * vm.setGroupAutoApprove, so what it shows follows that value.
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

class GroupInfoAutoApproveItem(
    private val info: GroupInfo,
    private val vm: AppViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Lc.raised)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text column all the width the switch leaves, which keeps the
            // switch at the right edge while long captions wrap.
            Column(Modifier.weight(1f)) {
                Text("Let anyone in", color = Lc.fg, fontWeight = FontWeight.Bold)
                Text(
                    "People who use the invite link join right away, no approval needed.",
                    color = Lc.muted,
                    fontSize = 13.sp,
                )
            }
            Switch(
                checked = info.autoApprove,
                onCheckedChange = { vm.setGroupAutoApprove(it) },
            )
        }
    }
}
