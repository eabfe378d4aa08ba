package com.obrafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The settings overlay: who is signed in, then the settings rows. */
@Composable
fun MeTab(vm: AppViewModel, onClose: () -> Unit) {
    when (vm.settingsPage) {
        "invite" -> return InvitePage(vm) { vm.settingsPage = null }
        "blocked" -> return BlockedPage(vm) { vm.settingsPage = null }
    }
    LazyColumn(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 20.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                IconCircle(LcIcons.back, onClose, size = 40.dp, iconSize = 18.dp)
                Spacer(Modifier.width(14.dp))
                Text(I18n.tr("Settings"), color = Lc.fg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        item { Text(vm.me?.displayName ?: "", color = Lc.soft, fontSize = 16.sp, modifier = Modifier.padding(vertical = 8.dp)) }
        item { MeTabLogoutItem(vm)(this) }
    }
}

/** The full-screen background behind an overlay. */
fun Modifier.lcBackdrop(): Modifier = background(Lc.bg)
