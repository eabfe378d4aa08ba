package com.obrafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The messenger ("Community"): the account gate, then the tabs. */
@Composable
fun AppShell(vm: AppViewModel) {
    Column(
        Modifier.fillMaxSize().background(Lc.bg).statusBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(I18n.tr("Community"), color = Lc.fg, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (!vm.signedIn) Text(I18n.tr("Sign in to use Community"), color = Lc.muted, fontSize = 15.sp)
    }
}
