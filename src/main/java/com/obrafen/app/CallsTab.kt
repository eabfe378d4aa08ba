package com.obrafen.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The calls tab: the call log, newest first; a row opens the chat, its button calls back. */
@Composable
fun CallsTab(vm: AppViewModel) {
    LaunchedEffect(vm.conversations) { runCatching { vm.loadCallLog() } }
    val entries = sortCallLogByTsDescending(vm.callLog)
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        ScreenTitle("Calls", null)
        if (entries.isEmpty()) Text(I18n.tr("No calls yet."), Modifier.padding(24.dp), color = Lc.muted, fontSize = 15.sp)
        LazyColumn(Modifier.fillMaxSize()) { callsTabItemContent(entries, vm) }
    }
}
