package com.obrafen.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

class PullConnection(private val actions: ChatActions) : NestedScrollConnection {
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // Leftover downward scroll past the list edge asks for older messages.
        if (available.y > 12f) actions.onLoadOlder()
        // Consumes nothing, so parents still get the scroll; onLoadOlder can fire on every event
        // past 12.
        return Offset.Zero
    }
}
