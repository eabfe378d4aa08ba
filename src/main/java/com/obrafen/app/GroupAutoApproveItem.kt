/*
 * Draws one rounded settings row for a group, with a bold title and muted description on the left
 * and a switch on the right. The switch shows info.autoApprove and passes each toggle to
 * vm.setGroupAutoApprove, and the row keeps no toggle state of its own.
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

class GroupAutoApproveItem(private val info: GroupInfo, private val vm: AppViewModel) {

    /**
     * Declared on LazyItemScope, so it can only be called inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Lc.raised).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text all the width the switch leaves, so long text wraps rather
            // than squeezing the switch.
            Column(Modifier.weight(1f)) {
                Text("Let anyone in", color = Lc.fg, fontWeight = FontWeight.Bold)
                Text(
                    "People who use the invite link join right away, no approval needed.",
                    color = Lc.muted, fontSize = 13.sp,
                )
            }
            Switch(
                checked = info.autoApprove,
                onCheckedChange = { vm.setGroupAutoApprove(it) },
            )
        }
    }
}
