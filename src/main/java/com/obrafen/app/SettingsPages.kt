/*
 * Builds the settings sub-pages: the invite link and its QR code, blocked people, account
 * deletion, privacy, language and linked devices. Every page hooks the system back gesture to the
 * caller's onBack. Each page reads its data from AppViewModel or I18n and keeps its own small UI
 * state in remembered MutableStates. Server work either goes through view-model methods or runs in
 * a coroutine from rememberCoroutineScope. Those coroutines receive the page's states so they can
 * write results, busy flags and errors back.
 */
package com.obrafen.app

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The link that opens a friend request to [username] (an opened invite link is read back in HandleInviteLink.kt). */
fun inviteLink(username: String): String = "$BASE/u/$username"

/** My invite link, its QR code, and sharing or copying it. */
@Composable
fun InvitePage(vm: AppViewModel, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // If me is null, the link is built with an empty username.
    val link = inviteLink(vm.me?.username ?: "")
    // remember(link) keeps the bitmap across recompositions and rebuilds it only when the link
    // text changes.
    val qr = remember(link) { QrCodes.bitmap(link, 512) }
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Nothing on this page resets copied, so the button keeps reading "Copied" until the page
    // leaves composition.
    val copied = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        ScreenTitle("Invite friends", onBack)
        Text(I18n.tr("Anyone who opens your link or scans this code can send you a friend request. Chats stay end-to-end encrypted."),
            Modifier.padding(horizontal = 24.dp), color = Lc.soft, fontSize = 15.sp)
        // When QrCodes.bitmap returns null, the code box is left out and only the link text and
        // buttons show.
        qr?.let {
            // The fixed white backing and padding keep a light margin around the code whatever the
            // app's colours are.
            Box(Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White).padding(16.dp)) {
                // The Android bitmap is converted to an ImageBitmap once per bitmap, not on every
                // recomposition.
                Image(remember(it) { it.asImageBitmap() }, I18n.tr("Invite friends"), Modifier.size(220.dp))
            }
        }
        RawText(link, color = Lc.fg, fontSize = 14.sp)
        Row(Modifier.padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            PrimaryButton(I18n.tr("Share"), {
                // createChooser opens the system share sheet. FLAG_ACTIVITY_NEW_TASK lets
                // startActivity work even when ctx is not an Activity.
                ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), null)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }, Modifier.weight(1f))
            SecondaryButton(I18n.tr(if (copied.value) "Copied" else "Copy link"), { clipboard.setText(AnnotatedString(link)); copied.value = true }, Modifier.weight(1f))
        }
    }
}

/** The people I blocked, from the server, or a failure flag. */
suspend fun blockedPageLoad(people: androidx.compose.runtime.MutableState<List<BlockedPerson>>, failed: androidx.compose.runtime.MutableState<Boolean>) {
    // On success the list is replaced and any earlier failure flag is cleared. On any Exception
    // the previous list is kept and failed is set.
    try {
        people.value = Api.blockedPeople()
        failed.value = false
    } catch (e: Exception) {
        failed.value = true
    }
}

/** Blocked people, each with Unblock. */
@Composable
fun BlockedPage(vm: AppViewModel, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val people = remember { mutableStateOf<List<BlockedPerson>>(emptyList()) }
    val failed = remember { mutableStateOf(false) }
    // Holds the id of the person being unblocked, or null. While it is non-null every Unblock
    // button is disabled, so only one request runs at a time.
    val busy = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the list loads once when the page enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { blockedPageLoad(people, failed) }
    LazyColumn(Modifier.fillMaxSize()) {
        item { ScreenTitle("Blocked people", onBack) }
        // The error message takes the place of the empty-list message. Rows already in
        // people.value still render below it.
        if (failed.value) item { Text(I18n.tr("Could not load. Check your connection."), Modifier.padding(16.dp), color = Lc.danger) }
        else if (people.value.isEmpty()) item { Text(I18n.tr("You have not blocked anyone."), Modifier.padding(16.dp), color = Lc.muted) }
        // Rows are keyed by id, so ids must be unique within the list.
        items(people.value, key = { it.id }) { p ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(null, p.displayName, 40.dp)
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    RawText(p.displayName, color = Lc.fg, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    RawText("@" + p.username, color = Lc.muted, fontSize = 13.sp)
                }
                // busy is set before the coroutine starts, which disables the buttons at once. The
                // helper receives the list, failure and busy states so it can update them when it
                // finishes.
                TextButton({ busy.value = p.id; scope.launch { blockPersonAndRefresh(p, vm, people, failed, busy) } }, enabled = busy.value == null) {
                    Text(I18n.tr("Unblock"))
                }
            }
        }
    }
}

/** Deleting the account, confirmed with the password. */
@Composable
fun DeleteAccountPage(vm: AppViewModel, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        ScreenTitle("Delete account", onBack)
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(I18n.tr("Your account, your chats and your friends are deleted for good. This cannot be undone."), color = Lc.soft, fontSize = 15.sp)
            LcField(password.value, { password.value = it }, label = "Your password", password = true)
            // error holds an untranslated message that is passed through I18n.tr. An empty string
            // means there is nothing to show.
            if (error.value.isNotEmpty()) Text(I18n.tr(error.value), color = Lc.danger, fontSize = 14.sp)
            SecondaryButton(if (busy.value) "Working…" else "Delete account", {
                // The button is never disabled. This guard ignores taps while a request is running
                // or while the password field is empty.
                if (!busy.value && password.value.isNotEmpty()) {
                    // busy is set synchronously, so a quick second tap cannot launch a second
                    // request. The old error is cleared before each attempt.
                    busy.value = true; error.value = ""
                    // deleteAccountAndReport gets the password, busy and error states so it can
                    // report its outcome back into this page.
                    scope.launch { deleteAccountAndReport(vm, password, busy, error) }
                }
            }, color = Lc.danger)
        }
    }
}

/** Who sees my last seen and my photo. */
@Composable
fun PrivacyPage(vm: AppViewModel, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // Each pair is a value compared against the view model's current setting, followed by its chip
    // label.
    val choices = listOf("everyone" to "Everyone", "friends" to "My friends", "nobody" to "Nobody")
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenTitle("Privacy", onBack)
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionLabel("Last seen and online")
            Text(I18n.tr("Who can see when you were last on Obrafen and whether you are online now. Friends only see it if you allow it."), color = Lc.muted, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip counts as selected when its value equals vm.privacyLastSeen. A tap passes
                // only lastSeen, by name, to changePrivacy.
                for ((v, label) in choices) LcChip(label, vm.privacyLastSeen == v) { vm.changePrivacy(lastSeen = v) }
            }
            SectionLabel("Profile photo", Modifier.padding(top = 12.dp))
            Text(I18n.tr("Who can see your profile photo. People who cannot see it see your initials instead."), color = Lc.muted, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Same choices and pattern, checked against privacyPhoto and sent as photo.
                for ((v, label) in choices) LcChip(label, vm.privacyPhoto == v) { vm.changePrivacy(photo = v) }
            }
        }
    }
}

/** The language of the app's own words. */
@Composable
fun LanguagePage(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { ScreenTitle("Language", onBack) }
        item { Text(I18n.tr("Chats and names are never translated. Only the app's own words."), Modifier.padding(horizontal = 20.dp), color = Lc.muted, fontSize = 13.sp) }
        // Rows are keyed by language code, so each code in I18n.langs must be unique.
        items(I18n.langs, key = { it.first }) { (code, name) ->
            Column(Modifier.padding(horizontal = 20.dp)) {
                // The current language shows a check icon and the others a globe. A tap calls
                // I18n.set with this context.
                InfoRow(if (I18n.code == code) LcIcons.check else LcIcons.globe, name, chevron = false) { I18n.set(ctx, code) }
            }
        }
    }
}

/** The devices signed in to this account; another one can be removed. */
@Composable
fun DevicesPage(vm: AppViewModel, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // Holds the device waiting for confirmation. Whenever it is non-null, the alert below is
    // shown.
    val removing = remember { mutableStateOf<MyDevice?>(null) }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { ScreenTitle("Linked devices", onBack) }
        val list = vm.linkedDevices
        // A null list means the devices have not loaded yet. An empty list shows nothing below the
        // title.
        if (list == null) item { Text(I18n.tr("Loading…"), Modifier.padding(16.dp), color = Lc.muted) }
        else items(list, key = { it.deviceId }) { d ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The label falls back from name to client to a numbered label, so a device
                    // with only id 7 reads "Device 7".
                    RawText(d.name ?: d.client ?: "Device ${d.deviceId}", color = Lc.fg, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The status is chosen in order: "This phone" first, then "Online", then the
                    // link time.
                    Text(I18n.tr(if (d.thisDevice) "This phone" else if (d.online) "Online" else "Linked ${whenText(d.linkedAt)}"), color = Lc.muted, fontSize = 13.sp)
                }
                // The current phone gets no Remove button, so it cannot be removed from here.
                if (!d.thisDevice) SmallPill("Remove", { removing.value = d }, outline = true)
            }
        }
    }
    // Confirming clears removing before calling vm.removeDevice. Dismissing or cancelling only
    // clears it.
    removing.value?.let { d ->
        LcAlert(
            onDismiss = { removing.value = null },
            title = { Text(I18n.tr("Remove this device?")) },
            body = { RawText(d.name ?: d.client ?: "Device ${d.deviceId}", color = Lc.soft) },
            confirm = { TextButton({ removing.value = null; vm.removeDevice(d) }) { Text(I18n.tr("Remove"), color = Lc.danger) } },
            dismiss = { TextButton({ removing.value = null }) { Text(I18n.tr("Cancel")) } },
        )
    }
}
