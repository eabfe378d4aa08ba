package com.obrafen.app

import androidx.compose.runtime.MutableState

// Adds the friend to the picked set, or removes them when already picked.
internal class NewGroupToggleFriend(
    private val on: Boolean,
    private val friend: Friend,
    private val picked: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        // Removing an absent name or adding a present one leaves the set unchanged.
        picked.value =
            if (on) picked.value - friend.username else picked.value + friend.username
    }
}
