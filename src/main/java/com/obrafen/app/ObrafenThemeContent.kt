/*
 * Wraps a composable so it can be called later through invoke.
 */
package com.obrafen.app

import androidx.compose.runtime.Composable

internal class ObrafenThemeContent(private val content: @Composable () -> Unit) {
    @Composable
    operator fun invoke() {
        content()
    }
}
