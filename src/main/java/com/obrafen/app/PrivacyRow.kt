/*
 * Shows a clickable privacy policy row that opens the policy page under BASE in the browser; the
 * click lambda is remembered per UriHandler.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler

/** The privacy policy, opened in the browser. */
@Composable
internal fun LazyItemScope.PrivacyRow(uri: UriHandler) {
    val icon = LcIcons.Doc
    val privacy = remember(uri) {
        { uri.openUri("$BASE/privacy.html") }
    }
    InfoRow(icon, "Privacy policy", onClick = privacy)
}
