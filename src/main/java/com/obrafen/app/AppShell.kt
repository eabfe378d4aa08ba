package com.obrafen.app

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.foundation.Image
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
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
            vm.signedIn -> Shell(vm, settingsOpen)
            vm.signingUp -> SignUpScreen(vm)
            else -> SignInPanel(
                vm.signInMode, vm.signInNote ?: I18n.tr("Sign in to use Community"), vm.signInError ?: vm.chatError,
                onSubmit = { u, p -> vm.chatError = null; vm.submit(u, p) }, onStartAgain = vm::startAgain, onBack = { back?.onBackPressed() },
                modifier = Modifier, onCreateAccount = vm::openSignUp,
            )
        }
        if (vm.signedIn && vm.peopleOpen) PeopleScreen(vm, onBack = { vm.peopleOpen = false })
        if (vm.signedIn && vm.newGroupOpen) NewGroupScreen(vm)
        vm.groupOpen?.takeIf { vm.signedIn }?.let {
            GroupScreen(vm, it); if (vm.groupInfoOpen) GroupInfoScreen(vm, it)
            if (vm.openConversation == null) MediaScreens(vm)   // The media composer, viewer and forwarding over a group too
        }
        vm.openConversation?.takeIf { vm.signedIn }?.let {
            ChatScreen(vm, it)
            if (vm.contactInfo) ContactInfoScreen(vm)
            MediaScreens(vm)
            SafetyNumberDialog(vm)
        }
        if (vm.signedIn) { ReportForm(vm); PhotoOverlays(vm) }
        // What an invite link asks before anything is sent or joined.
        vm.inviteDialog?.takeIf { vm.signedIn }?.let { d ->
            LcAlert(
                onDismiss = { vm.inviteDialog = null },
                title = { RawText(d.title, color = Lc.fg, fontSize = 18.sp) },
                body = {
                    Column {
                        d.seedBitmap?.let { Image(it.asImageBitmap(), null, Modifier.size(96.dp).clip(CircleShape)) }
                        RawText(d.body, color = Lc.soft, fontSize = 15.sp)
                    }
                },
                confirm = d.onConfirm?.let { go -> { TextButton({ vm.inviteDialog = null; go() }) { InviteConfirmText(d) } } },
                dismiss = { TextButton({ vm.inviteDialog = null }) { Text(I18n.tr(if (d.onConfirm == null) "OK" else "Cancel")) } },
            )
        }
        // Someone's statuses, opened from the Statuses tab, a chat's avatar ring or contact info.
        if (vm.signedIn) StoryViewer(vm)
        if (vm.signedIn) InAppBannerHost(vm, Modifier.align(Alignment.TopCenter))
        // A passing notice over everything.
        vm.notice?.let { n ->
            RawText(n, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 80.dp)
                .background(Lc.raised, androidx.compose.foundation.shape.RoundedCornerShape(12.dp)).padding(horizontal = 16.dp, vertical = 10.dp),
                color = Lc.fg, fontSize = 14.sp)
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
        // A call in progress, over everything.
        vm.calls?.let { m -> m.info?.takeIf { m.state != CallState.Idle && vm.signedIn }?.let { info ->
            CallScreen(remember(m, info) { CallUi(m, info) { vm.startCallWhenAllowed(info.video, m::accept) } }, WebRtcSession.remoteVideo, WebRtcSession.localVideo)
        } }
        // The group call this phone is in, over everything.
        if (vm.signedIn) GroupCallScreen(vm)
        CallPermission(vm)
    }
}

/** The one question every call start goes through; a refused microphone starts nothing. */
@Composable
private fun CallPermission(vm: AppViewModel) {
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val start = vm.callAsk?.second
        vm.callAsk = null
        if (result[Manifest.permission.RECORD_AUDIO] == true) start?.invoke()
    }
    LaunchedEffect(vm.callAsk) {
        val video = vm.callAsk?.first ?: return@LaunchedEffect
        ask.launch(if (video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO))
    }
}

/** The four tabs in a pager, the bottom bar that switches them, and the sidebar. */
@Composable
private fun Shell(vm: AppViewModel, settingsOpen: MutableState<Boolean>) {
    val pager = rememberPagerState { 4 }
    val scope = rememberCoroutineScope()
    val drawer = remember { mutableStateOf(false) }
    val unread = vm.conversations.sumOf { it.unread }
    val page = remember(vm, unread) { AppShellPageContent(vm, unread, drawer) }
    val tabs = listOf(
        NavItem(LcIcons.send, "Chats", unread),
        NavItem(LcIcons.eye, "Statuses", vm.myStoryAuthors.count { a -> vm.storiesOf(a).any { !it.viewed } }),
        NavItem(LcIcons.users, "Groups", vm.groups.sumOf { it.unread }),
        NavItem(LcIcons.phone, "Calls"),
    )
    Column(Modifier.fillMaxSize()) {
        HorizontalPager(pager, Modifier.weight(1f)) { p -> page(this, p) }
        Row(Modifier.fillMaxWidth().background(Lc.surface).navigationBarsPadding().padding(vertical = 6.dp)) {
            tabs.forEachIndexed { i, item ->
                val selected = pager.currentPage == i
                Column(
                    Modifier.weight(1f).lcClickable { scope.launch { pager.animateScrollToPage(i) } }.padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box {
                        SvgIcon(item.icon, size = 24.dp, tint = if (selected) Lc.accent else Lc.muted)
                        if (item.badge > 0) UnreadBadge(item.badge, Modifier.align(Alignment.TopEnd).offset(x = 14.dp, y = (-6).dp))
                    }
                    Text(I18n.tr(item.label), color = if (selected) Lc.fg else Lc.muted, fontSize = 12.sp)
                }
            }
        }
    }
    val entries = listOf(
        DrawerEntry(LcIcons.users, "Friends", { drawer.value = false; vm.peopleOpen = true }, vm.incoming.size),
        DrawerEntry(LcIcons.user, "Settings", { drawer.value = false; settingsOpen.value = true }),
        DrawerEntry(LcIcons.lock, "Log out", { drawer.value = false; vm.logout() }),
    )
    LcDrawer(open = drawer.value, onDismiss = { drawer.value = false }, header = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(vm.me?.avatarUrl, vm.me?.displayName ?: "", 44.dp)
            Spacer(Modifier.width(12.dp))
            RawText(vm.me?.displayName ?: "", color = Lc.fg, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }) {
        entries.forEach { e ->
            Box(contentAlignment = Alignment.CenterEnd) {
                DrawerItem(e.icon, e.label, e.onClick)
                if (e.badge > 0) UnreadBadge(e.badge, Modifier.padding(end = 20.dp))
            }
        }
    }
}
