package com.obrafen.app

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The messenger ("Community"): the account gate, then the tabs. */
@Composable
fun AppShell(vm: AppViewModel) {
    val back = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val settingsOpen = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(Lc.bg)) {
        when {
            vm.signedIn -> Column(
                Modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(I18n.tr("Community"), color = Lc.fg, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(I18n.t("Signed in as {name}", mapOf("name" to (vm.me?.displayName ?: ""))), color = Lc.muted, fontSize = 15.sp)
                IconCircle(LcIcons.user, { settingsOpen.value = true })
            }
            vm.signingUp -> SignUpScreen(vm)
            else -> SignInPanel(
                vm.signInMode, vm.signInNote ?: I18n.tr("Sign in to use Community"), vm.signInError ?: vm.chatError,
                onSubmit = { u, p -> vm.chatError = null; vm.submit(u, p) }, onStartAgain = vm::startAgain, onBack = { back?.onBackPressed() },
                modifier = Modifier, onCreateAccount = vm::openSignUp,
            )
        }
        val settings = remember(vm) { AppShellSettingsContent(settingsOpen, vm) }
        AnimatedVisibility(settingsOpen.value && vm.signedIn, enter = fadeIn(), exit = fadeOut()) { settings(this) }
        vm.linkQuestion?.let { q ->
            AlertDialog(
                onDismissRequest = {},
                title = { Text(I18n.tr("Sign out other devices?")) },
                text = { Text(I18n.tr("Your account is already open on another phone. Sign it out, or add this phone too.")) },
                confirmButton = { TextButton({ q.complete(true) }) { Text(I18n.tr("Sign out others")) } },
                dismissButton = { TextButton({ q.complete(false) }) { Text(I18n.tr("Add this phone")) } },
            )
        }
    }
}
