package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Mention suggestion chip; tapping replaces the typed @-word with the pick. */
internal class MentionChipContent(
    private val picks: List<Pair<Int, String>>,
    private val atWord: String,
    private val textState: MutableState<String>,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = "@" + picks[index].second
        val onClick = remember(index, atWord, picks) {
            {
                // Drops atWord.length trailing characters, e.g. "hi @jo" with the atWord "jo"
                // becomes "hi @" plus the pick and a space.
                textState.value =
                    textState.value.dropLast(atWord.length) + picks[index].second + " "
            }
        }
        LcChip(s, false, onClick)
    }
}
