/*
 * Shows an eye icon followed by the view count. Only exactly one gives "view", so 0 reads "0
 * views".
 */
package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.StoryViewsLabel(story: Story) {
    SvgIcon(LcIcons.eye, size = 18.dp)
    Text("  ${story.views} ${if (story.views == 1) "view" else "views"}", color = Color.White)
}
