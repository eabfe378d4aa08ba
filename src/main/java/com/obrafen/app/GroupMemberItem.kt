/*
 * Renders one row of a lazy list of group members, picked by index from items. The row shows the
 * avatar, the display name (or "You" for the current user), the username and an admin badge. When
 * the viewer is an admin, tapping another member writes that member into the shared target state
 * for surrounding code to observe. The class keeps no state of its own.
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

/**
 * Being a composable function type, an instance can be passed directly as an indexed item content
 * lambda.
 */
internal class GroupMemberItem(
    val items: List<GroupMember>,
    val admin: Boolean,
    val myId: Int,
    val target: MutableState<GroupMember?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // i must be a valid index into items, or the lookup throws.
        val member = items[i]
        val modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(
                color = Lc.raised,
            )
        // Admins can select any member other than themselves
        val tapModifier: Modifier = if (admin && member.id != myId) Modifier.clickable(onClick = remember(member) { { target.value = member } }) else Modifier

        // One value, in dp, serves both as the row padding and as the horizontal gap around the
        // text column.
        val gap = 12
        // Clip comes before the click handler, so the tap ripple stays inside the rounded corners.
        // The padding comes after it, so the padded area is tappable too. Keying remember on
        // member reuses the onClick lambda while the member is unchanged.
        Row(
            modifier = modifier.then(tapModifier).padding(gap.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(
                avatarUrl = member.avatarUrl,
                name = member.displayName,
                size = 40.dp,
            )
            // Weight 1 gives the text column the leftover width, which pushes the badge to the
            // row's end.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = gap.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = if (member.id == myId) "You" else member.displayName,
                    color =
                        Lc.fg,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = "@${member.username}",
                    color = Lc.muted,
                    fontSize = 12.sp,
                )
            }
            // The badge appears only when role is exactly "admin".
            if (member.role == "admin") {
                Text(
                    text = "Admin",
                    color = Lc.green,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
