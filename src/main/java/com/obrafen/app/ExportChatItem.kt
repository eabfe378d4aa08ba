/*
 * Renders an "Export chat" row in a lazy list, and tapping it asks the view model to export the
 * chat.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ExportChatItem(private val vm: AppViewModel) {
    @Composable
    operator fun LazyItemScope.invoke() {
        InfoRow(
            LcIcons.Download,
            "Export chat",
            onClick = { vm.exportChat() })
    }
}
