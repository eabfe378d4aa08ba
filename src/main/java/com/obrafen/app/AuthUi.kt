package com.obrafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The pieces the sign-in and sign-up screens are built from.

/** A scrolling page with a back button. */
@Composable
fun AuthScaffold(onBack: () -> Unit, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxSize().background(Lc.bg).statusBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        IconCircle(LcIcons.back, onBack, size = 40.dp, iconSize = 18.dp)
        content()
    }
}

@Composable
fun AuthTitle(title: String, subtitle: String) {
    Text(I18n.tr(title), color = Lc.fg, fontSize = 28.sp, fontWeight = FontWeight.Bold)
    Text(I18n.tr(subtitle), color = Lc.muted, fontSize = 15.sp)
}

@Composable
fun AuthError(text: String) {
    Text(I18n.tr(text), color = Lc.danger, fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(Lc.danger.copy(alpha = 0.12f)).padding(12.dp))
}

/** The page's main button; [loading] shows it busy and not clickable. */
@Composable
fun AuthButton(text: String, onClick: () -> Unit, enabled: Boolean = true, loading: Boolean = false) =
    PrimaryButton(if (loading) "Please wait…" else text, onClick, enabled = enabled && !loading)

/** "New here? Create an account". */
@Composable
fun AuthSwitchRow(question: String, action: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text(I18n.tr(question) + " ", color = Lc.muted, fontSize = 14.sp)
        TextLink(action, onClick)
    }
}

/** Another way in ("Continue with Google"): outlined, with an icon or a one-letter glyph. */
@Composable
fun AuthAltButton(text: String, onClick: () -> Unit, glyph: String? = null, icon: LcIcon? = null) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).border(1.dp, Lc.border, RoundedCornerShape(14.dp))
            .lcClickable(onClick = onClick).padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) SvgIcon(icon, size = 18.dp, tint = Lc.fg)
        if (glyph != null) Text(glyph, color = Lc.fg, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Text("  " + I18n.tr(text), color = Lc.fg, fontSize = 16.sp)
    }
}

/** "or" between the other ways in and the form. */
@Composable
fun AuthOr() {
    Text(I18n.tr("or"), color = Lc.muted, fontSize = 13.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
}
