package com.obrafen.app

import androidx.compose.runtime.State

// Requests older messages once the list is scrolled near the oldest one.
internal fun loadOlderIfNearOldest(
    actions: ChatActions,
    nearOldest: State<Boolean>
) {
    // Calls onLoadOlder every time this runs while nearOldest is true.
    if (nearOldest.value) actions.onLoadOlder()
}
