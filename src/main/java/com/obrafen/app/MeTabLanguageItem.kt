/*
 * Draws a "Language" row that shows I18n.currentName() as its value and, on tap, opens settings at
 * the "language" key.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class MeTabLanguageItem(
    private val model: AppViewModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        InfoRow(
            LcIcons.globe,
            "Language",
            I18n.currentName(),
            onClick = remember(model) {
                {
                    model.openSettings("language")
                }
            },
        )
    }
}
