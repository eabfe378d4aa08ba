package com.obrafen.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** J88: a name, friends to pick and anyone else by username, then "Create group". */
@Composable
fun NewGroupScreen(vm: AppViewModel) {
    BackHandler { vm.newGroupOpen = false }
    val name = remember { mutableStateOf("") }
    val picked = remember { mutableStateOf<Set<String>>(emptySet()) }
    val extra = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().lcBackdrop().statusBarsPadding().navigationBarsPadding().imePadding()) {
        ScreenTitle("New group", onBack = { vm.newGroupOpen = false })
        LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { NewGroupNameField(name) }
            item { SectionLabel("Friends") }
            items(vm.friends, key = { it.id }) { f ->
                val on = f.username in picked.value
                Row(Modifier.fillMaxWidth().lcClickable(onClick = FriendToggle(on, f, picked)).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(f.avatarUrl, f.displayName, 40.dp)
                    RawText(f.displayName, Modifier.weight(1f).padding(horizontal = 12.dp), color = Lc.fg, fontSize = 16.sp)
                    if (on) SvgIcon(LcIcons.check, color = Lc.accent, size = 20.dp)
                }
            }
            item { NewGroupAddRow(extra, picked) }
            if (picked.value.isNotEmpty()) item { NewGroupPickedSummary(picked) }
        }
        vm.groupError?.let { RawText(it, Modifier.padding(horizontal = 16.dp), color = Lc.danger, fontSize = 14.sp) }
        PrimaryButton("Create group", { vm.createGroup(name.value, picked.value) }, Modifier.padding(16.dp), enabled = name.value.isNotBlank())
    }
}

/** J89, J90: a group's messages, each with who wrote it, and the field to write in (when I may). */
@Composable
fun GroupScreen(vm: AppViewModel, gid: Int) {
    BackHandler(onBack = vm::closeGroup)
    val row = vm.groups.firstOrNull { it.id == gid }
    val info = vm.groupInfo?.takeIf { it.id == gid }
    val title = row?.name ?: vm.groupEngine?.state(gid)?.name ?: I18n.tr("Group")
    val canPost = info == null || !info.onlyAdminsPost || info.role == "admin"
    val count = info?.members?.size ?: row?.memberCount ?: 0
    val group = GroupUi(vm.memberNames, row?.picture, I18n.t("{n} members", mapOf("n" to count.toString())), canPost, onInfo = {})
    val text = remember(gid) { mutableStateOf("") }
    val replyTo = remember(gid) { mutableStateOf<ChatMessage?>(null) }
    val editing = remember(gid) { mutableStateOf<ChatMessage?>(null) }
    val actionFor = remember(gid) { mutableStateOf<ChatMessage?>(null) }
    val selected = remember(gid) { mutableStateOf<List<String>>(emptyList()) }
    val known = remember(gid) { HashSet<String>() }
    val firstTs = remember(gid) { System.currentTimeMillis() }
    val actions = remember(vm, gid) {
        ChatActions(onSend = { t, _ -> vm.sendGroupText(t, replyTo.value); replyTo.value = null }, onBack = vm::closeGroup)
    }
    val rows = remember(vm.groupMessages) { messageRows(vm.groupMessages) }
    val byMid = remember(vm.groupMessages) { vm.groupMessages.associateBy { it.mid } }
    val content = ChatItemContent(rows, known, firstTs, vm.profileId, actions, false, selected, group,
        actionFor, replyTo, editing, vm.playingMid, byMid, title)
    val list = rememberLazyListState()
    LaunchedEffect(rows.size) { if (rows.isNotEmpty()) list.scrollToItem(rows.size - 1) }
    Column(Modifier.fillMaxSize().background(Lc.bg).statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconCircle(LcIcons.back, actions.onBack, size = 40.dp, iconSize = 18.dp)
            Spacer(Modifier.width(10.dp))
            GroupAvatar(title, 40.dp, row?.picture)
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                RawText(title, color = Lc.fg, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                RawText(group.subtitle, color = Lc.muted, fontSize = 13.sp)
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list) {
            items(rows.size) { i -> content(this, i) }
        }
        vm.groupError?.let { RawText(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = Lc.danger, fontSize = 13.sp) }
        if (!canPost) {
            Text(I18n.tr("Only admins can send messages"), Modifier.fillMaxWidth().padding(16.dp), color = Lc.muted, fontSize = 14.sp)
            return@Column
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            val box = remember(text) { ChatScreenBoxSlot(text) }
            BasicTextField(
                text.value, { text.value = it }, Modifier.weight(1f),
                textStyle = TextStyle(color = Lc.fg, fontSize = 16.sp), cursorBrush = SolidColor(Lc.accent),
                decorationBox = { inner -> box(inner) },
            )
            Spacer(Modifier.width(8.dp))
            IconCircle(LcIcons.send, { actions.onSend(text.value, replyTo.value?.mid); text.value = "" },
                Modifier.semantics { contentDescription = I18n.tr("Send") }, filled = true)
        }
    }
}
