/*
 * Renders the header of a group's info list as a centered column with the avatar, title, member
 * count, optional description and, for editors, "Name" and "Description" pills. Picture and
 * description come from the entry in vm.groups whose id matches info.id, not from info itself.
 * Tapping the avatar only writes a PhotoTarget into vm.photoMenu or vm.photoShow. The pills only
 * set the caller-owned rename and describe flags to true.
 */
package com.obrafen.app

import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------------------------------------------------------
// GROUP INFO HEADER ITEM
// ---------------------------------------------------------------

internal class GroupInfoItem(
    private val vm: AppViewModel,
    private val title: String,
    private val admin: Boolean,
    private val info: GroupInfo,
    private val rename: MutableState<Boolean>,
    private val describe: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This is looked up again on every recomposition and is null when no group in
            // vm.groups has this id, leaving picture and description null.
            val chat = vm.groups.firstOrNull { it.id == info.id }
            // Tapping the group avatar opens the photo menu for editors, otherwise shows the photo.
            val onAvatarTap = remember(title, chat, admin, info, vm) {
                {
                    // canEdit uses the same admin-or-membersCanEditInfo test as the pill row
                    // below, so the photo menu and the edit pills show for the same users.
                    val target = PhotoTarget(title = title, pic = chat?.picture, kind = 2, canEdit = admin || info.membersCanEditInfo)
                    if (target.canEdit) vm.photoMenu = target else vm.photoShow = target
                    // The explicit Unit gives the remembered lambda the type () -> Unit, since the
                    // assignment branches above yield no value.
                    Unit
                }
            }
            Box(Modifier.clip(CircleShape).lcClickable(onClick = onAvatarTap).semantics { contentDescription = I18n.tr("Group photo") }) {
                GroupAvatar(title, 96.dp, chat?.picture)
            }
            Text(title, Modifier.padding(top = 12.dp), color = Lc.fg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The count is the size of info.members, while the limit is fixed text, so 12 members
            // reads "12 of 1000 members".
            Text("${info.members.size} of 1000 members", color = Lc.muted, fontSize = 13.sp)
            // Passing this check means chat and its description are non-null and not blank, which
            // the non-null assertions on the next line depend on.
            if (!chat?.description.isNullOrBlank()) {
                Text(chat!!.description!!, Modifier.padding(top = 10.dp), color = Lc.fg, fontSize = 14.sp, textAlign = TextAlign.Center)
            }
            if (admin || info.membersCanEditInfo) {
                Row(
                    Modifier.padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // remember has no keys, so the first lambda is kept across recompositions.
                    SmallPill("Name", remember { { rename.value = true } })
                    SmallPill("Description", remember { { describe.value = true } })
                }
            }
        }
    }
}
