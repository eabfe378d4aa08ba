/*
 * Renders the Privacy policy info row, which opens privacy.html under BASE through the supplied
 * UriHandler when tapped.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler

private class MeTabPrivacyRow(
    private val uri: UriHandler,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        InfoRow(
            LcIcons.doc,
            "Privacy policy",
            onClick = { uri.openUri("$BASE/privacy.html") },
        )
    }
}
