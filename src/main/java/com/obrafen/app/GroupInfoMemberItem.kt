/*
 * Renders one row of a group's member list inside a lazy list, picking the member by index from
 * the shared list. The caller owns the target state, and a tap writes the chosen member into it so
 * the caller can act on that member. A row is only tappable when the viewer is an admin and the
 * row is not their own. Each row shows the avatar, the name (or "You" for the viewer), the
 * @username and an "Admin" badge for admin members.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class GroupInfoMemberItem(
    private val items: List<GroupMember>,
    private val admin: Boolean,
    private val myId: Int,
    private val target: MutableState<GroupMember?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Whole row is tappable (admin only)
        val member = items[index]
        // The remember keyed on member keeps one click lambda per member across recompositions.
        // For example, an admin with myId 7 gets no click handler on member 7's own row.
        val ext = if (admin && member.id != myId) Modifier.clickable(onClick = remember(member) { { target.value = member } }) else Modifier
        // Clip comes before background so the fill follows the rounded corners. The click sits
        // before padding, so the whole padded row area responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Lc.raised)
                .then(ext)
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Avatar(member.avatarUrl, member.displayName, 40.dp)
            // weight(1f) gives the column the leftover width. This pushes the badge to the end and
            // lets a long name ellipsize on one line.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(
                    text = if (member.id == myId) "You" else member.displayName,
                    color = Lc.fg,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text("@${member.username}", color = Lc.muted, fontSize = 12.sp)
            }
            // The exact string match means a role of "Admin" or any other casing shows no badge.
            if (member.role == "admin") {
                Text("Admin", color = Lc.green, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
