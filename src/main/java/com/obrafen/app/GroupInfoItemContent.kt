/*
 * Draws the header item of a group's info list: a tappable avatar, the title, the member count, an
 * optional description and, for editors, Name and Description pills. The picture and description
 * come from the group entry in vm.groups that matches info.id. The member count and the edit
 * permission come from info. The pills only switch caller-owned MutableState flags to true.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class GroupInfoItemContent(
    private val vm: AppViewModel,
    private val title: String,
    private val admin: Boolean,
    private val info: GroupInfo,
    private val renameState: MutableState<Boolean>,
    private val describeState: MutableState<Boolean>,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
                    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // Can be null when vm.groups has no group with this id; the avatar then
                        // gets a null picture and the description is hidden.
                        val gr = vm.groups.firstOrNull { it.id == info.id }
                        Box(
                            Modifier.clip(CircleShape).lcClickable {
                                // canEdit uses the same admin-or-membersCanEditInfo test as the
                                // pill row below, so tapping the avatar matches what the pills
                                // allow.
                                val groupPhotoTarget = PhotoTarget(title, null, gr?.picture, 2, 0, admin || info.membersCanEditInfo)
                                if (groupPhotoTarget.canEdit) vm.setPhotoMenu(groupPhotoTarget) else vm.setPhotoShow(groupPhotoTarget)
                            }
                        ) { GroupAvatar(title, 96.dp, gr?.picture) }

                        Text(title, color = Lc.fg, fontSize = 22.sp,
                            fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
                        // Counts info.members, not the vm.groups entry; with 12 members this reads
                        // "12 of 1000 members".
                        Text("${info.members.size} of 1000 members",
                            color = Lc.muted, fontSize = 13.sp)
                        val desc = gr?.description
                        // A null, empty or whitespace-only description shows nothing.
                        if (!desc.isNullOrBlank()) Text(
                            desc,
                            color = Lc.fg,
                            fontSize = 14.sp,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                            modifier = Modifier.padding(top = 10.dp),
                        )
                        if (admin || info.membersCanEditInfo) Row(
                            Modifier.padding(top = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each tap only sets its flag to true; setting it back to false is up
                            // to whoever owns the state.
                            SmallPill("Name") { renameState.value = true }
                            SmallPill("Description") { describeState.value = true }
                        }
                    }
    }
}
