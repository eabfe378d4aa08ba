package com.obrafen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ChatActionLabel(what: String) {
    Text(if (what == "clear") "Clear" else if (what == "delete") "Delete" else "Leave", color = Lc.danger)
}
