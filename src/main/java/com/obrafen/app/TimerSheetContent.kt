/*
 * Renders the disappearing-messages sheet: a title, an explanation, and one SheetItem for each
 * fixed timer option, where null means no timer. The option equal to the current timer shows a
 * check icon.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.TimerSheetContent(timer: Int?, actions: ChatActions, timerSheet: MutableState<Boolean>) {
    Text("Disappearing messages", color = Lc.fg, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.padding(horizontal = 22.dp, vertical = 6.dp))
    Text("New messages in this chat disappear for both of you after the time you choose. Messages already sent stay as they are.",
        color = Lc.muted, fontSize = 12.5.sp, modifier = Modifier.padding(horizontal = 22.dp).padding(bottom = 6.dp))
    // Any option closes the sheet, but onTimer runs only when the value differs from the current
    // timer, so tapping the checked item sends nothing.
    listOf(null, 86400, 604800, 7776000).forEach { v ->
        SheetItem(if (v == timer) LcIcons.check else LcIcons.clock, timerLabel(v), { timerSheet.value = false; if (v != timer) actions.onTimer(v) })
    }
}
