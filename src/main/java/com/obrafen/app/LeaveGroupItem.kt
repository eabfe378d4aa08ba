/*
 * Shows a full-width "Leave group" row in the danger color as a lazy-list item. A tap just sets
 * the caller-owned flag to true and does not leave the group itself, so the observer of that flag
 * decides what happens next.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class LeaveGroupItem(private val leave: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            "Leave group",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Lc.Raised)
                .clickable { leave.value = true }
                .padding(16.dp),
            color = Lc.Danger,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
