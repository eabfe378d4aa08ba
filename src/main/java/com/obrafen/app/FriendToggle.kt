/*
 * Removes or adds one friend's username in a shared selection when invoked.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState

internal class FriendToggle(
    private val on: Boolean,
    private val f: Friend,
    private val picked: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Assigning a new set notifies readers of the state.
        picked.value =
            if (on) picked.value - f.username
            else picked.value + f.username
    }
}
