/*
 * Renders the Terms of service info row, which opens terms.html under BASE through the supplied
 * UriHandler when tapped.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler

private class MeTabTermsRow(
    private val uri: UriHandler,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        InfoRow(
            LcIcons.doc,
            "Terms of service",
            onClick = { uri.openUri("$BASE/terms.html") },
        )
    }
}
