/*
 * Renders one mention suggestion chip; tapping it replaces the trailing typed word with the picked
 * name.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MentionChipItem(
    private val picks: List<Pair<Int, String>>,
    private val atWord: String,
    private val text: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val (_, name) = picks[i]
        LcChip("@$name", false, {
            // E.g. text "hi @jo", atWord "@jo", name "joan" gives "hi joan ".
            text.value = text.value.dropLast(atWord.length) + name + " "
        })
    }
}
