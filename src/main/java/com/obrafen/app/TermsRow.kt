/*
 * Shows a clickable terms of service row that opens the terms page under BASE in the browser; the
 * click lambda is remembered per UriHandler.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler

/** The terms of service, opened in the browser. */
@Composable
internal fun LazyItemScope.TermsRow(uri: UriHandler) {
    val icon = LcIcons.Doc
    val terms = remember(uri) {
        { uri.openUri("$BASE/terms.html") }
    }
    InfoRow(icon, "Terms of service", onClick = terms)
}
