/*
 * Turns a pending search request into the searching state, then tells the actions it was consumed.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState

suspend fun searchWantedEffect(
    searchWanted: Boolean,
    actions: ChatActions,
    searching: MutableState<Boolean>,
) {
    if (searchWanted) {
        searching.value = true
        actions.onSearchConsumed()
    }
}
