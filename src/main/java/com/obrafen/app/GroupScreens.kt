/*
 * Compose screens for groups: making one, the group conversation, its settings, and the
 * invite-link sections. Each screen reads its data from AppViewModel fields (groups, groupInfo,
 * groupMessages, groupError, groupInviteLinks) and sends every change back through view-model
 * calls, so it holds only UI flags and typed text. Most of that state is remembered against the
 * group id, so it starts fresh when gid changes. GroupScreen builds a ChatActions and a GroupUi
 * that the shared chat pieces (ChatItemContent, MicButton, the attach entries) call back into, and
 * passes its attach, poll and reply state to GroupAttach. GroupInviteSection and MemberInviteLink
 * both draw the link through InviteLinkBody.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.draw.clip
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.material3.TextButton
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.material3.Switch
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

/** The group's attach sheet, the same as a chat's (photos, videos, documents, stickers, location,
 *  a contact) with its poll; GIFs stay with 1:1 chats. */
@Composable
private fun GroupAttach(
    vm: AppViewModel, title: String, group: GroupUi, actions: ChatActions, attach: MutableState<Boolean>, pollForm: MutableState<Boolean>,
    replyTo: MutableState<ChatMessage?>,
) {
    val stickerSheet = remember { mutableStateOf(false) }
    val stickerPack = remember { mutableStateOf(0) }
    val contactPick = remember { mutableStateOf(false) }
    // When more than one item is picked, the whole list goes to vm.pickMany in one call. A single
    // pick goes through actions.onPickMedia, and an empty list does nothing.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris -> if (uris.size > 1) vm.pickMany(uris) else uris.forEach(actions.onPickMedia) }
    // OpenDocument yields null when the picker is dismissed, so only a chosen uri reaches
    // onPickFile.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(actions.onPickFile) }
    val locating = remember { mutableStateOf(false) }
    val placeError = remember { mutableStateOf<String?>(null) }
    // The pair of coordinates handed to SendPlaceDialog. It stays null until something sets it,
    // and locateDevice is given this state.
    val placeToSend = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // One granted permission out of those asked for is enough to start locating. With none
    // granted, the message goes straight to vm.groupError, the line both group screens show.
    val askPlace = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) { placeError.value = null; locating.value = true }
        else vm.groupError = I18n.tr("Allow location to share where you are.")
    }
    val appCtx = LocalContext.current.applicationContext
    // Keyed on the flag, this effect restarts on every change of locating, both on and off.
    // locateDevice receives the states it may update.
    LaunchedEffect(locating.value) { locateDevice(locating, appCtx, placeError, placeToSend) }
    // placeError holds an untranslated text. It is translated here and copied into vm.groupError,
    // so location failures show in the usual error line. The effect runs only when the value
    // changes, so the same message twice in a row is copied once.
    LaunchedEffect(placeError.value) { placeError.value?.let { vm.groupError = I18n.tr(it) } }
    if (attach.value) LcSheet({ attach.value = false }) {
        // The sheet gets the sticker, contact and poll flags so its entries can open those sheets.
        chatAttachSheetEntries(pickMedia, pickFile, false, group, actions, askPlace, attach, stickerSheet, contactPick, pollForm)
    }
    if (stickerSheet.value) LcSheet({ stickerSheet.value = false }) { StickerSheetContent(stickerPack, actions, stickerSheet, replyTo) }
    // The contact to share is chosen from vm.friends.
    if (contactPick.value) LcSheet({ contactPick.value = false }) { ChatSheetContent(vm.friends, actions, title, contactPick, replyTo) }
    SendPlaceDialog(placeToSend, actions, replyTo)
    // The form closes before sending. The poll goes out as rich content with Rich.fallbackText as
    // its plain text, and with a null reply even when replyTo is set.
    if (pollForm.value) PollForm({ pollForm.value = false }) { q, options, multi ->
        pollForm.value = false
        val rich = Rich.poll(q, options, multi)
        vm.sendGroupText(Rich.fallbackText(rich), null, rich = rich)
    }
}

/** A name, friends to pick and anyone else by username, then "Create group". */
@Composable
fun NewGroupScreen(vm: AppViewModel) {
    // Back only clears newGroupOpen. The name, picks and typed text below are remembered without a
    // key and go when the screen leaves composition.
    BackHandler { vm.newGroupOpen = false }
    val name = remember { mutableStateOf("") }
    // Picks are usernames, so a friend ticked here and the same name added in NewGroupAddRow land
    // in one set entry.
    val picked = remember { mutableStateOf<Set<String>>(emptySet()) }
    val extra = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().lcBackdrop().statusBarsPadding().navigationBarsPadding().imePadding()) {
        ScreenTitle("New group", onBack = { vm.newGroupOpen = false })
        LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { NewGroupNameField(name) }
            item { SectionLabel("Friends") }
            // Keyed by friend id, so rows keep their identity when vm.friends changes.
            items(vm.friends, key = { it.id }) { f ->
                val on = f.username in picked.value
                Row(Modifier.fillMaxWidth().lcClickable(onClick = FriendToggle(on, f, picked)).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(f.avatarUrl, f.displayName, 40.dp)
                    RawText(f.displayName, Modifier.weight(1f).padding(horizontal = 12.dp), color = Lc.fg, fontSize = 16.sp)
                    if (on) SvgIcon(LcIcons.check, color = Lc.accent, size = 20.dp)
                }
            }
            item { NewGroupAddRow(extra, picked) }
            // The summary item exists only once at least one name is picked.
            if (picked.value.isNotEmpty()) item { NewGroupPickedSummary(picked) }
        }
        vm.groupError?.let { RawText(it, Modifier.padding(horizontal = 16.dp), color = Lc.danger, fontSize = 14.sp) }
        // Enabled for any non-blank name. An empty pick set still reaches vm.createGroup.
        PrimaryButton("Create group", { vm.createGroup(name.value, picked.value) }, Modifier.padding(16.dp), enabled = name.value.isNotBlank())
    }
}

/** A group's messages, each with who wrote it, and the field to write in (when I may). */
@Composable
fun GroupScreen(vm: AppViewModel, gid: Int) {
    BackHandler(onBack = vm::closeGroup)
    // row comes from the group list, while info is used only if the loaded groupInfo belongs to
    // this gid. Info of another group counts as not loaded.
    val row = vm.groups.firstOrNull { it.id == gid }
    val info = vm.groupInfo?.takeIf { it.id == gid }
    // The title falls back from the list name to the engine state's name, then to a translated
    // "Group".
    val title = row?.name ?: vm.groupEngine?.state(gid)?.name ?: I18n.tr("Group")
    // While info is null posting is allowed. Once info is loaded, posting is blocked only when
    // onlyAdminsPost is set and my role is not "admin".
    val canPost = info == null || !info.onlyAdminsPost || info.role == "admin"
    // The count prefers the loaded member list, then the list row's memberCount, else 0.
    val count = info?.members?.size ?: row?.memberCount ?: 0
    // A call going on in the group that this phone is not in shows as a banner to join it.
    val live = vm.groupCalls?.available?.get(gid)?.takeIf { it.callId != vm.groupCalls?.joined?.callId }
    val banner = live?.let { c -> GroupCallBanner(I18n.tr(if (c.video) "Video call" else "Voice call") + " · " +
        I18n.t("{n} in the call", mapOf("n" to c.participants.size.toString()))) { vm.startCallWhenAllowed(c.video) { vm.groupCalls?.join(gid) } } }
    // For example, the subtitle reads "5 members". onCall starts a new call in this group, voice
    // or video.
    val group = GroupUi(vm.memberNames, row?.picture, I18n.t("{n} members", mapOf("n" to count.toString())), canPost, onInfo = vm::openGroupInfo,
        call = banner, onCall = { video -> vm.startCallWhenAllowed(video) { vm.groupCalls?.start(gid, video) } })
    val text = remember(gid) { mutableStateOf("") }
    val replyTo = remember(gid) { mutableStateOf<ChatMessage?>(null) }
    val editing = remember(gid) { mutableStateOf<ChatMessage?>(null) }
    val actionFor = remember(gid) { mutableStateOf<ChatMessage?>(null) }
    val selected = remember(gid) { mutableStateOf<List<String>>(emptyList()) }
    // A set handed to ChatItemContent. Being keyed on gid, it is emptied by switching groups.
    val known = remember(gid) { HashSet<String>() }
    // Fixed when this group is first composed and passed to ChatItemContent with the rows.
    val firstTs = remember(gid) { System.currentTimeMillis() }
    // Built once per (vm, gid). The lambdas read replyTo.value and vm.groupInfo when called, not
    // when built. onSend ignores the reply mid it is given and uses replyTo instead. For example,
    // "hi @ana" with member ana makes her id a mention, and "\b" keeps "@ana" from matching in
    // "@anabel". Sticker and extra sends look the reply up by mid, and an unknown mid sends with
    // no reply.
    val actions = remember(vm, gid) {
        ChatActions(
            // The members whose @username the text holds are its mentions.
            onSend = { t, _ -> vm.sendGroupText(t, replyTo.value, vm.groupInfo?.members.orEmpty().filter { Regex("@${it.username}\\b").containsMatchIn(t) }.map { it.id }); replyTo.value = null },
            onBack = vm::closeGroup, onVote = vm::voteInPoll,
            // What ChatScreen does for photos, files, voice notes and stickers; the view model sends to the open group.
            onPickMedia = vm::pickMedia, onPickFile = { vm.sendFile(it, replyTo.value); replyTo.value = null },
            onCancelSend = vm::cancelSend, onRetrySend = vm::retrySend, onOpenMedia = vm::openMedia, onForward = { vm.forwarding = listOf(it) },
            onVoice = { rec -> vm.sendVoice(rec, replyTo.value); replyTo.value = null }, onPlayVoice = vm::playVoice,
            onSticker = { pack, id, replyMid -> vm.sendSticker(pack, id, vm.groupMessages.firstOrNull { it.mid == replyMid }) },
            onSendExtra = { t, replyMid, rich, _ -> vm.sendGroupText(t, vm.groupMessages.firstOrNull { it.mid == replyMid }, rich = rich) },
        )
    }
    val attach = remember(gid) { mutableStateOf(false) }
    val pollForm = remember(gid) { mutableStateOf(false) }
    val convId = GroupEngine.convOf(gid)
    // This group's pending sends, matched by its conversation id, are appended after the real
    // messages. The list is rebuilt when either source list changes.
    val rows = remember(vm.groupMessages, vm.pendingSends) { messageRows(vm.groupMessages) + vm.pendingSends.filter { it.convId == convId }.map { MessageRow.Pend(it) } }
    // Hold the mic to record a voice note, as in a chat (no view-once in groups).
    val hold = rememberVoiceHold(gid)
    // A mid-to-message map handed to ChatItemContent, rebuilt with the message list.
    val byMid = remember(vm.groupMessages) { vm.groupMessages.associateBy { it.mid } }
    // The result is called once per row index inside the LazyColumn below.
    val content = ChatItemContent(rows, known, firstTs, vm.profileId, actions, false, selected, group,
        actionFor, replyTo, editing, vm.playingMid, byMid, title)
    val list = rememberLazyListState()
    // Keyed on the row count, so any growth or shrink jumps to the last row. Edits that keep the
    // count do not scroll.
    LaunchedEffect(rows.size) { if (rows.isNotEmpty()) list.scrollToItem(rows.size - 1) }
    // How many others have seen my recent messages, for admins.
    LaunchedEffect(gid, info?.role, vm.groupMessages) {
        GroupViews.admin = info?.role == "admin"
        if (GroupViews.admin) GroupViews.load(gid, vm.groupMessages)
    }
    Column(Modifier.fillMaxSize().background(Lc.bg).statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconCircle(LcIcons.back, actions.onBack, size = 40.dp, iconSize = 18.dp)
            Spacer(Modifier.width(10.dp))
            GroupAvatar(title, 40.dp, row?.picture)
            // Tapping the name or subtitle opens group info.
            Column(Modifier.weight(1f).lcClickable(onClick = group.onInfo).padding(horizontal = 10.dp)) {
                RawText(title, color = Lc.fg, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                RawText(group.subtitle, color = Lc.muted, fontSize = 13.sp)
            }
            // The phone icon passes false and the video icon passes true to group.onCall.
            IconCircle(LcIcons.phone, { group.onCall(false) }, Modifier.semantics { contentDescription = I18n.tr("Voice call") }, size = 40.dp, iconSize = 18.dp)
            Spacer(Modifier.width(8.dp))
            IconCircle(LcIcons.video, { group.onCall(true) }, Modifier.semantics { contentDescription = I18n.tr("Video call") }, size = 40.dp, iconSize = 18.dp)
        }
        // The join banner row appears only when GroupUi was given one, meaning a call this phone
        // is not in.
        group.call?.let { b ->
            Row(Modifier.fillMaxWidth().background(Lc.raised).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                RawText(b.text, Modifier.weight(1f), color = Lc.fg, fontSize = 14.sp)
                TextButton(b.onJoin) { Text(I18n.tr("Join"), color = Lc.accent) }
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list) {
            items(rows.size) { i -> content(this, i) }
        }
        (vm.groupError ?: vm.chatError)?.let { RawText(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = Lc.danger, fontSize = 13.sp) }
        // The reply and recording lines are drawn even when posting is blocked.
        ReplyAndRecordingLines(replyTo, hold)
        // return@Column ends the column early, so the mention chips and the composer are never
        // drawn. GroupAttach and the action sheet after the column still compose.
        if (!canPost) {
            Text(I18n.tr("Only admins can send messages"), Modifier.fillMaxWidth().padding(16.dp), color = Lc.muted, fontSize = 14.sp)
            return@Column
        }
        // While the last word starts with "@", the members it matches, to pick.
        val atWord = text.value.split(' ', '\n').last().takeIf { it.startsWith("@") }?.drop(1)
        // The list leaves me out and matches a case-insensitive prefix of the username or display
        // name. Without info it is empty.
        val picks = atWord?.let { w -> info?.members.orEmpty().filter { it.id != vm.profileId && (it.username.startsWith(w, true) || it.displayName.startsWith(w, true)) } }.orEmpty()
        if (picks.isNotEmpty()) {
            // picks is non-empty only when atWord was non-null, so the !! holds here.
            val chip = MentionChipContent(picks.map { it.id to it.username }, atWord!!, text)
            LazyRow(Modifier.fillMaxWidth().padding(horizontal = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(picks.size) { i -> chip(this, i) } }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconCircle(LcIcons.plus, { attach.value = true }, Modifier.semantics { contentDescription = I18n.tr("Attach") }, size = 40.dp, iconSize = 18.dp)
            Spacer(Modifier.width(8.dp))
            val box = remember(text) { ChatScreenBoxSlot(text) }
            // What is typed keeps its cursor; text set from outside (a picked @mention) puts it at the end.
            val typed = remember(gid) { mutableStateOf(TextFieldValue()) }
            BasicTextField(
                typed.value.takeIf { it.text == text.value } ?: TextFieldValue(text.value, TextRange(text.value.length)),
                { typed.value = it; text.value = it.text }, Modifier.weight(1f),
                textStyle = TextStyle(color = Lc.fg, fontSize = 16.sp), cursorBrush = SolidColor(Lc.accent),
                decorationBox = { inner -> box(inner) },
            )
            Spacer(Modifier.width(8.dp))
            // A blank field shows the mic, and any text shows the send button instead.
            if (text.value.isBlank()) MicButton(hold, actions, group, replyTo)
            else IconCircle(LcIcons.send, { actions.onSend(text.value, replyTo.value?.mid); text.value = "" },
                Modifier.semantics { contentDescription = I18n.tr("Send") }, filled = true)
        }
    }
    // Composed after the column, so it runs even when canPost cut the column short.
    GroupAttach(vm, title, group, actions, attach, pollForm, replyTo)
    // A held message of mine: for admins, who of the others has seen it, read afresh when the sheet opens.
    actionFor.value?.let { m ->
        LaunchedEffect(m) { if (GroupViews.admin) GroupViews.load(gid, listOf(m)) }
        LcSheet({ actionFor.value = null }) {
            // The seen line appears only for admins, on my own messages that already have a
            // serverId.
            if (GroupViews.admin && m.from == vm.profileId && m.serverId != null) {
                val seen = GroupViews.counts[m.serverId] ?: 0
                // "all" leaves me out of the count: in a group of 6 it reads, for example, "Seen
                // by 2 of 5".
                RawText(I18n.t("Seen by {n} of {all}", mapOf("n" to seen.toString(), "all" to (count - 1).toString())),
                    Modifier.padding(horizontal = 20.dp, vertical = 12.dp), color = Lc.fg, fontSize = 16.sp)
            }
            SheetItem(LcIcons.reply, "Reply", { actionFor.value = null; replyTo.value = m })
            // Forward is offered only for messages with media or stickers.
            if (m.media != null || m.type == "sticker") SheetItem(LcIcons.forward, "Forward", { actionFor.value = null; actions.onForward(m) })
        }
    }
}

/** The group's photo, name and description, its members, what admins decide, the invite
 *  link and join requests, mute, leave and delete. */
@Composable
fun GroupInfoScreen(vm: AppViewModel, gid: Int) {
    // Back only clears groupInfoOpen. The dialog flags below are keyed on gid.
    BackHandler { vm.groupInfoOpen = false }
    val info = vm.groupInfo?.takeIf { it.id == gid }
    val title = vm.groups.firstOrNull { it.id == gid }?.name ?: vm.groupEngine?.state(gid)?.name ?: I18n.tr("Group")
    // False while info is null, so the admin items stay hidden until info loads.
    val admin = info?.role == "admin"
    val rename = remember(gid) { mutableStateOf(false) }
    val describe = remember(gid) { mutableStateOf(false) }
    val leave = remember(gid) { mutableStateOf(false) }
    val del = remember(gid) { mutableStateOf(false) }
    val mute = remember(gid) { mutableStateOf(false) }
    val history = remember(gid) { mutableStateOf(false) }
    val target = remember(gid) { mutableStateOf<GroupMember?>(null) }
    val username = remember(gid) { mutableStateOf("") }
    Column(Modifier.fillMaxSize().lcBackdrop().statusBarsPadding().navigationBarsPadding().imePadding()) {
        ScreenTitle("Group info", onBack = { vm.groupInfoOpen = false })
        // Without info for this gid, only the error shows and the rest of the column is skipped.
        if (info == null) { vm.groupError?.let { RawText(it, Modifier.padding(16.dp), color = Lc.danger) }; return@Column }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { with(GroupInfoItem(vm, title, admin, info, rename, describe)) { Content() } }
            vm.groupError?.let { e -> item { GroupInfoErrorItem(vm, e) } }
            // "On" shows while mutedUntil lies in the future. Long.MAX_VALUE keeps it on, and 0
            // turns it off.
            item { InfoRow(LcIcons.clock, "Mute", value = if (info.mutedUntil > System.currentTimeMillis()) I18n.tr("On") else null) { mute.value = true } }
            if (admin) {
                item { GroupInfoSettingsItem(info, vm) }
                item {
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Lc.raised).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Members can edit info", color = Lc.fg, fontWeight = FontWeight.Bold)
                            Text("Off: only admins can change the name, description and photo.", color = Lc.muted, fontSize = 12.sp)
                        }
                        // The switch shows the server's value. Toggling only calls the view model,
                        // so the switch moves once info reflects the change.
                        Switch(checked = info.membersCanEditInfo, onCheckedChange = { vm.setGroupMembersCanEditInfo(it) })
                    }
                }
                item {
                    InfoRow(LcIcons.clock, "History for new members",
                        value = if (info.historyCount > 0) I18n.t("Last {n} messages", mapOf("n" to info.historyCount.toString())) else I18n.tr("Off")) { history.value = true }
                }
                item { with(GroupInfoMembersItem(info, vm)) { Content() } }
                item { with(GroupInfoAutoApproveItem(info, vm)) { Content() } }
                item { with(GroupInviteItem(vm, info)) { invoke() } }
            } else item { with(MemberInviteLinkItem(vm, info)) { invoke() } }
            // The add-by-username field shows for admins, or for anyone when membersCanAdd is set.
            if (admin || info.membersCanAdd) item { AddMemberInputItem(vm, username)(this) }
            item { SectionLabel(I18n.t("{n} members", mapOf("n" to info.members.size.toString()))) }
            // The row builder gets the admin flag, my id and target. Each row is drawn by calling
            // it with its index.
            val members = GroupInfoMemberItem(info.members, admin, vm.profileId, target)
            items(info.members.size) { i -> members(this, i) }
            item { with(LeaveGroupItem(leave)) { invoke() } }
            if (admin) item { with(DeleteGroupItem(del)) { invoke() } }
        }
    }
    // The sheet for the member in target. Each action clears target before calling the view model.
    target.value?.let { m ->
        LcSheet({ target.value = null }) {
            RawText(m.displayName, Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = Lc.fg, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The role switches between "admin" and "member".
            if (m.role == "admin") SheetItem(LcIcons.user, "Remove as admin", { target.value = null; vm.setMemberRole(m, "member") })
            else SheetItem(LcIcons.shield, "Make admin", { target.value = null; vm.setMemberRole(m, "admin") })
            SheetItem(LcIcons.close, "Remove from group", { target.value = null; vm.removeMember(m) }, Lc.danger)
        }
    }
    // One alert serves both rename and description, and rename wins if both flags are set.
    if (rename.value || describe.value) {
        val st = vm.groupEngine?.state(gid)
        // The field starts from the title when renaming, or from the engine's description (or "")
        // otherwise. Being keyed on rename.value, it reseeds when the mode switches.
        val field = remember(gid, rename.value) { mutableStateOf(if (rename.value) title else st?.description ?: "") }
        LcAlert(
            onDismiss = { rename.value = false; describe.value = false },
            title = { Text(I18n.tr(if (rename.value) "Group name" else "Description")) },
            body = { LcField(field.value, { field.value = it.take(if (rename.value) 60 else 300) }, Modifier.fillMaxWidth()) },
            confirm = {
                TextButton({
                    // Renaming also passes the current description, and describing sends only the
                    // new text.
                    if (rename.value) vm.renameGroup(field.value, st?.description ?: "") else vm.describeGroup(field.value)
                    rename.value = false; describe.value = false
                }) { Text(I18n.tr("Save"), color = Lc.accent) }
            },
            dismiss = { TextButton({ rename.value = false; describe.value = false }) { Text(I18n.tr("Cancel"), color = Lc.muted) } },
        )
    }
    if (mute.value) LcSheet({ mute.value = false }) {
        // now is read each time the sheet composes. For example, 8 hours adds 28,800,000 ms and a
        // week adds 604,800,000 ms. "For good" uses Long.MAX_VALUE, and 0 unmutes.
        val now = System.currentTimeMillis()
        listOf("Mute for 8 hours" to now + 8 * 3_600_000L, "Mute for 1 week" to now + 7 * 86_400_000L, "Mute for good" to Long.MAX_VALUE, "Unmute" to 0L)
            .forEach { (label, until) -> SheetItem(LcIcons.clock, label, { mute.value = false; vm.muteGroup(until) }) }
    }
    // How much of the group's past its admins' phones share with people added later.
    if (history.value) LcSheet({ history.value = false }) {
        // Each option passes its message count to setGroupHistory, with 0 for off.
        listOf("Off" to 0, "Last 25 messages" to 25, "Last 100 messages" to 100)
            .forEach { (label, n) -> SheetItem(LcIcons.clock, label, { history.value = false; vm.setGroupHistory(n) }) }
    }
    // The alert closes before vm.leaveGroup is called.
    if (leave.value) LcAlert(
        onDismiss = { leave.value = false }, title = { Text(I18n.tr("Leave this group?")) },
        confirm = { TextButton({ leave.value = false; vm.leaveGroup() }) { Text(I18n.tr("LEAVE"), color = Lc.danger) } },
        dismiss = { TextButton({ leave.value = false }) { Text(I18n.tr("CANCEL"), color = Lc.muted) } },
    )
    // del is set only from the delete item, which the list shows to admins alone.
    if (del.value) LcAlert(
        onDismiss = { del.value = false }, title = { Text(I18n.tr("Delete this group for everyone?")) },
        confirm = { TextButton({ del.value = false; vm.deleteGroup() }) { Text(I18n.tr("DELETE"), color = Lc.danger) } },
        dismiss = { TextButton({ del.value = false }) { Text(I18n.tr("CANCEL"), color = Lc.muted) } },
    )
}

/** For admins: the invite link with its QR code, a new one or none, and who asked to join. */
@Composable
fun GroupInviteSection(vm: AppViewModel, gid: Int) {
    // A null entry means this group has no invite link known to the view model.
    val link = vm.groupInviteLinks[gid]
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Lc.raised).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(I18n.tr("Invite link"), color = Lc.fg, fontWeight = FontWeight.Bold)
        // makeGroupInviteAction runs in this composition's scope, and any thrown error's message
        // goes to vm.groupError.
        if (link == null) SmallPill("Create invite link", { scope.launch { runCatching { makeGroupInviteAction(vm, gid)() }.onFailure { vm.groupError = it.message } } }, primary = true)
        else {
            InviteLinkBody(link)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The view model receives "new" or "off" for these two pills.
                SmallPill("New link") { vm.changeGroupInvite("new") }
                SmallPill("Turn off") { vm.changeGroupInvite("off") }
            }
        }
        // Each request is read with optString and getInt. A blank display_name falls back to the
        // username, and the answer goes back by the request's "id".
        vm.groupRequests.forEach { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RawText(r.optString("display_name").ifBlank { r.optString("username") } + " " + I18n.tr("asks to join"), Modifier.weight(1f), color = Lc.fg, fontSize = 14.sp)
                SmallPill("Let in", { vm.answerJoinRequest(r.getInt("id"), true) }, primary = true)
                Spacer(Modifier.width(6.dp))
                SmallPill("Decline") { vm.answerJoinRequest(r.getInt("id"), false) }
            }
        }
    }
}

/** For members: the group's invite link, when its admins made one. */
@Composable
fun MemberInviteLink(vm: AppViewModel, gid: Int) {
    // The function returns without drawing anything when the group has no link.
    val link = vm.groupInviteLinks[gid] ?: return
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Lc.raised).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(I18n.tr("Invite link"), color = Lc.fg, fontWeight = FontWeight.Bold)
        InviteLinkBody(link)
    }
}

@Composable
private fun InviteLinkBody(link: String) {
    val clipboard = LocalClipboardManager.current
    // The QR bitmap is built once per link, with 384 as its size argument. A null result simply
    // skips the image.
    val qr = remember(link) { QrCodes.bitmap(link, 384) }
    // The conversion is remembered per bitmap, and the image is drawn at 160dp.
    qr?.let { Image(remember(it) { it.asImageBitmap() }, I18n.tr("Invite link"), Modifier.size(160.dp)) }
    RawText(link, color = Lc.soft, fontSize = 12.sp)
    // The pill copies the plain link text to the clipboard.
    SmallPill("Copy link") { clipboard.setText(AnnotatedString(link)) }
}
