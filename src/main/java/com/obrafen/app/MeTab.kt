/*
 * Draws the settings overlay. MeTab first checks vm.settingsPage and vm.devicesOpen, and either
 * one replaces everything else with a full page. With neither set, it shows either the about
 * section or the scrolling list of rows, provided someone is signed in. The rows and the overlays
 * talk through remembered strings: a row sets dialog to a key such as "name" or "lock", and after
 * the list is drawn the matching dialog appears on top. Setting photo to "avatar" opens PhotoSheet
 * in the same way. The profile dialogs share ProfileDialog and hand onClose to the view model's
 * save calls.
 */
package com.obrafen.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The settings overlay: who is signed in, then the settings rows. */
@Composable
fun MeTab(vm: AppViewModel, onClose: () -> Unit) {
    // Each known page returns early, and its back action clears settingsPage to come back here;
    // null or any other value falls through to the checks below.
    when (vm.settingsPage) {
        "invite" -> return InvitePage(vm) { vm.settingsPage = null }
        "blocked" -> return BlockedPage(vm) { vm.settingsPage = null }
        "delete" -> return DeleteAccountPage(vm) { vm.settingsPage = null }
        "privacy" -> return PrivacyPage(vm) { vm.settingsPage = null }
        "language" -> return LanguagePage { vm.settingsPage = null }
    }
    // Checked after settingsPage, so an open subpage wins over the devices page.
    if (vm.devicesOpen) return DevicesPage(vm, LinkedDevicesCloseAction(vm))
    // With no signed-in user, MeTab draws nothing at all.
    val me = vm.me ?: return
    val app = vm.application
    val ctx = LocalContext.current
    val uri = LocalUriHandler.current
    // The open dialog of the profile rows and the lock ("" for none), the photo sheet, and the about section.
    val dialog = remember { mutableStateOf("") }
    // null means the photo sheet is closed, and "avatar" opens it.
    val photo = remember { mutableStateOf<String?>(null) }
    // "about" swaps the whole list for the about section; "" shows the list.
    val section = remember { mutableStateOf("") }
    // The display-name draft lives here and not in NameDialog, so both the name row and the dialog
    // share it and it outlives the dialog closing.
    val name = remember { mutableStateOf("") }
    // Computed only when MeTab first enters composition; StoredRow gets the state itself so it can
    // replace the report.
    val report = remember { mutableStateOf(storageReport(app)) }
    // Read once on entry; after that, only the permission result below updates it.
    val allowed = remember { mutableStateOf(Push.notificationsAllowed(ctx)) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        allowed.value = ok
        // A refusal only records allowed = false; push is switched on only when the permission is
        // granted.
        if (ok) vm.setPush(true)
    }
    if (section.value == "about") {
        // Back leaves the about section for the list instead of closing the overlay.
        BackHandler { section.value = "" }
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item { ScreenTitle("About", { section.value = "" }) }
            item { Column(Modifier.padding(horizontal = 20.dp)) { TermsRow(uri) } }
            item { Column(Modifier.padding(horizontal = 20.dp)) { PrivacyRow(uri) } }
        }
        // Returning here skips the list and the dialogs, but their remembered state is kept for
        // when the list comes back.
        return
    }
    LazyColumn(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                // This back button closes the whole overlay through onClose, not just a section.
                IconCircle(LcIcons.back, onClose, size = 40.dp, iconSize = 18.dp)
                Spacer(Modifier.width(14.dp))
                Text(I18n.tr("Settings"), color = Lc.fg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        item {
            // The picture, and the sheet that changes it.
            Row(Modifier.fillMaxWidth().lcClickable { photo.value = "avatar" }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(me.avatarUrl, me.displayName, 64.dp)
                Column(Modifier.padding(start = 16.dp)) {
                    RawText(me.displayName, color = Lc.fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    RawText("@" + me.username, color = Lc.muted, fontSize = 14.sp)
                    Text(I18n.tr("Change photo"), color = Lc.accent, fontSize = 14.sp)
                }
            }
        }
        // The message row appears only while peopleMessage is non-null. Each MeTab…Item call
        // returns something that is then invoked with this item scope.
        vm.peopleMessage?.let { m -> item { MeTabMessageItem(vm, m)(this) } }
        // The name, username, password and lock rows all receive dialog, and each writes the key
        // that the when below reacts to.
        item { MeTabNameItem(me, name, dialog)(this) }
        item { MeTabUsernameItem(me, vm, dialog)(this) }
        item { MeTabPasswordItem(vm, dialog)(this) }
        item { with(ModeRowItem(me, vm)) { invoke() } }
        item { LockRow(vm, dialog) }
        item { with(LastSeenRowItem(vm)) { invoke() } }
        item { with(BlockedRowItem(vm)) { invoke() } }
        item { MeTabDevicesItem(vm)(this) }
        // The row gets both the launcher and allowed, so it can ask for the permission and show
        // the result.
        item { NotificationsRow(vm, ask, allowed) }
        item { StoredRow(report, app) }
        item { MeTabInviteItem(vm)(this) }
        item { MeTabLanguageItem(vm)(this) }
        item { MeTabVersionItem(vm)(this) }
        // The about row receives section and sets it to open the about view.
        item { MeTabAboutItem(section)(this) }
        item { MeTabDeleteItem(vm)(this) }
        item { MeTabLogoutItem(vm)(this) }
    }
    // "" matches none of the keys, so calling close hides whichever dialog is open.
    val close = { dialog.value = "" }
    // The dialogs are drawn after the list so they sit above it; a key with no branch here shows
    // nothing.
    when (dialog.value) {
        "name" -> NameDialog(vm, name, close)
        "username" -> UsernameDialog(vm, close)
        "password" -> PasswordDialog(vm, close)
        "lock" -> LockChoices(vm, close)
    }
    if (photo.value == "avatar") PhotoSheet(vm, photo)
}

/** The keyboard of the password fields. */
private val PW_KEYS = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password, imeAction = ImeAction.Next)

/** A dialog of the profile rows: [content] over Save and Cancel; Save waits while the change is on its way. */
@Composable
private fun ProfileDialog(vm: AppViewModel, title: String, onSave: () -> Unit, onClose: () -> Unit, content: @Composable () -> Unit) {
    // Save is disabled while vm.profileBusy is true, which stops a second save while one is in
    // flight.
    LcAlert(
        onDismiss = onClose,
        title = { Text(I18n.tr(title)) },
        body = content,
        confirm = { TextButton(onSave, enabled = !vm.profileBusy) { Text(I18n.tr("Save")) } },
        dismiss = { TextButton(onClose) { Text(I18n.tr("Cancel")) } },
    )
}

/** The name friends see. */
@Composable
private fun NameDialog(vm: AppViewModel, name: MutableState<String>, onClose: () -> Unit) {
    // onClose goes to the view model, which decides when to call it, so a failed save can leave
    // the dialog open with its error showing.
    ProfileDialog(vm, "Change name", { vm.saveName(name.value, onClose) }, onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            LcField(name.value, { name.value = it }, label = "Display name")
            vm.profileError?.let { Text(it, color = Lc.danger, fontSize = 13.sp) }
        }
    }
}

/** A new username, confirmed with the password; then the app signs out. */
@Composable
private fun UsernameDialog(vm: AppViewModel, onClose: () -> Unit) {
    // These drafts are remembered inside the dialog, so they start empty again each time the
    // dialog reopens.
    val user = remember { mutableStateOf("") }
    val pw = remember { mutableStateOf("") }
    ProfileDialog(vm, "Change username", { vm.saveUsername(user.value, pw.value, onClose) }, onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(I18n.tr("You sign in again with the new username. Your chats stay."), color = DIM, fontSize = 13.sp)
            LcField(user.value, { user.value = it }, label = "New username")
            // PW_KEYS gives a password keyboard with no autocorrect and a Next action.
            LcField(pw.value, { pw.value = it }, label = "Your password", password = true, keyboardOptions = PW_KEYS)
            // The spinner appears only while the change is in flight, matching the disabled Save.
            if (vm.profileBusy) LcSpinner(size = 16.dp)
            vm.profileError?.let { Text(it, color = Lc.danger, fontSize = 13.sp) }
        }
    }
}

/** The password, with the current one first. */
@Composable
private fun PasswordDialog(vm: AppViewModel, onClose: () -> Unit) {
    val cur = remember { mutableStateOf("") }
    val newPw = remember { mutableStateOf("") }
    val again = remember { mutableStateOf("") }
    // Keyed on vm, so the section is built once and holds the same three states that the save call
    // reads.
    val section = remember(vm) { ChangePasswordSection(PW_KEYS, vm, cur, newPw, again) }
    // All three values, including the repeat, are passed to the view model as they are.
    ProfileDialog(vm, "Change password", { vm.savePassword(cur.value, newPw.value, again.value, onClose) }, onClose) {
        section.Content()
    }
}

/** A preset picture, a photo from the gallery, or none. */
@Composable
private fun PhotoSheet(vm: AppViewModel, photo: MutableState<String?>) {
    // uri is null when the picker is cancelled; the sheet closes either way.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) vm.uploadAvatar(uri)
        photo.value = null
    }
    // Built once per vm; each grid cell asks it to draw preset i, and it is also given photo.
    val cell = remember(vm) { AvatarPresetCell(vm, photo) }
    // Dismissing the sheet sets photo to null, which is the same closed state the other actions
    // set.
    LcSheet({ photo.value = null }) {
        Text(I18n.tr("Profile photo"), color = Lc.fg, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 8.dp))
        LazyVerticalGrid(
            GridCells.Fixed(4), Modifier.fillMaxWidth().heightIn(max = 320.dp).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // One cell for each entry in vm.avatarPresets, addressed by its index.
            items(vm.avatarPresets.size) { i -> with(cell) { Content(i) } }
        }
        SheetItem(LcIcons.image, "Choose a photo from the gallery", {
            // ImageOnly limits the picker to images; the result arrives in pick's callback.
            pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        })
        // Remove is offered only when the signed-in user has an avatar URL, and it closes the
        // sheet at once.
        if (vm.me?.avatarUrl != null) SheetItem(LcIcons.trash, "Remove", { vm.removeAvatar(); photo.value = null }, Lc.danger)
        SheetItem(LcIcons.close, "Cancel", { photo.value = null }, DIM)
    }
}

/** The full-screen background behind an overlay. */
fun Modifier.lcBackdrop(): Modifier = background(Lc.bg)
