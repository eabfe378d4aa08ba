/*
 * Builds the friends page as one lazy list from the view model's search result, incoming and
 * outgoing requests and friends, and supplies the pieces a friend row and its menu use. A friend's
 * menu opens when a MutableState<Boolean> is set true, either from the menu button or from
 * FriendCardLongClick, and FriendMenuDismiss closes it. Choosing remove or block only stores
 * "remove" or "block" in an alert-key state. AlertTitle, AlertText, AlertConfirm and
 * AlertDismissButton all read that key to word and carry out the confirmation, and any key other
 * than "block" is handled as remove.
 */
package com.obrafen.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The friends page: find someone by username, the requests both ways, then the friends. */
@Composable
fun PeopleScreen(vm: AppViewModel, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val q = remember { mutableStateOf("") }
    // Built once per view model and holding q, so the typed query survives recomposition.
    val search = remember(vm) { FriendsSearchItem(vm, q) }
    // These list references feed both the item counts below and the row builders, so an index
    // given to a builder points into the list the count came from.
    val incoming = vm.incoming
    val friends = vm.friends
    val requests = FriendRequestItemContent(incoming, vm)
    val friendRows = FriendItemContent(friends, vm)
    LazyColumn(
        Modifier.fillMaxSize().lcBackdrop().statusBarsPadding(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { ScreenTitle("Friends", onBack) }
        item { search(this) }
        // The result text of the last people action, when there is one.
        vm.peopleMessage?.let { msg -> item { RawText(msg, Modifier.padding(horizontal = 8.dp), color = Lc.blue, fontSize = 14.sp) } }
        vm.found?.let { u ->
            item {
                PersonRow(u.avatarUrl, u.displayName, "@" + u.username) {
                    // The trailing action is chosen in order. A friend gets Message. A pending
                    // outgoing request, matched by id or by username, gets the Requested label.
                    // Anyone else gets Add friend.
                    when {
                        // first cannot fail here, because any just matched the same id.
                        vm.friends.any { it.id == u.id } -> TextButton({ vm.friends.first { it.id == u.id }.let(vm::startChatWith) }) { Text(I18n.tr("Message")) }
                        vm.outgoing.any { it.id == u.id || it.username == u.username } -> Text(I18n.tr("Requested"), color = Lc.muted, fontSize = 14.sp)
                        else -> TextButton({ vm.addFriend(u) }) { Text(I18n.tr("Add friend")) }
                    }
                }
            }
        }
        item { SectionHeading("Requests") }
        if (vm.incoming.isEmpty()) item { Text(I18n.tr("No incoming requests"), Modifier.padding(horizontal = 8.dp), color = Lc.muted, fontSize = 14.sp) }
        // Keys carry an "in" or "out" prefix, so one id showing in both sections does not produce
        // duplicate keys, which LazyColumn rejects.
        items(incoming.size, key = { "in" + incoming[it].id }) { i -> requests(this, i) }
        // The Sent heading appears only with outgoing requests, and unlike Requests it has no
        // empty note.
        if (vm.outgoing.isNotEmpty()) item { SectionHeading("Sent") }
        items(vm.outgoing, key = { "out" + it.id }) { r ->
            PersonRow(r.avatarUrl, r.displayName, "@" + r.username) {
                // One cancel action is remembered per view model and request.
                TextButton(remember(vm, r) { CancelRequestAction(vm, r) }) { Text(I18n.tr("Cancel")) }
            }
        }
        item { SectionHeading("Friends") }
        if (vm.friends.isEmpty()) item { Text(I18n.tr("No friends yet. Find someone by their username above."), Modifier.padding(horizontal = 8.dp), color = Lc.muted, fontSize = 14.sp) }
        // Each key comes from the friend's id, looked up in the same friends list that sets the
        // count.
        items(friends.size, key = FriendsItemKeyLookup({ (it as Friend).id }, friends)) { i -> friendRows(this, i) }
    }
}

/** A person with a picture, a name and a line under it, and [trail] at the end. */
@Composable
private fun PersonRow(avatarUrl: String?, title: String, sub: String, online: Boolean = false, trail: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(avatarUrl, title, 44.dp, online = online)
        // weight(1f) gives the text column the leftover width, so trail stays at the end and a
        // long title is ellipsized.
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            RawText(title, color = Lc.fg, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            RawText(sub, color = Lc.muted, fontSize = 13.sp, maxLines = 1)
        }
        trail()
    }
}

/** An incoming request: who, with accept and decline. */
@Composable
fun FriendRequestCardBody(fr: FriendRequest, viewModel: AppViewModel) =
    PersonRow(fr.avatarUrl, fr.displayName, "@" + fr.username) {
        // The answer is sent as the string "accept" or "decline".
        TextButton({ viewModel.answerRequest(fr, "accept") }) { Text(I18n.tr("Accept")) }
        TextButton({ viewModel.answerRequest(fr, "decline") }) { Text(I18n.tr("Decline"), color = Lc.danger) }
    }

@Composable
fun FriendCardBody(friend: Friend, menuExpanded: MutableState<Boolean>) =
    PersonRow(friend.avatarUrl, friend.displayName, "@" + friend.username, friend.online) {
        // This button only opens the menu. Each menu item closes it again.
        IconCircle(LcIcons.menu, { menuExpanded.value = true }, size = 36.dp, iconSize = 16.dp)
    }

/** Tapping a friend opens the chat with them. */
class FriendCardClick(private val vm: AppViewModel, private val f: Friend) : () -> Unit by StartChatWithFriend(vm, f)

/**
 * A long press opens the same menu state as the menu button.
 */
class FriendCardLongClick(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = true }
}

class FriendMenuDismiss(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = false }
}

/** Message, remove or block; the last two ask first (the alert keyed "remove" or "block"). */
@Composable
fun FriendMenuContent(viewModel: AppViewModel, friend: Friend, menuExpanded: MutableState<Boolean>, alertKey: MutableState<String?>) {
    // Each item closes the menu first. Remove and Block only set the alert key, and nothing
    // happens until AlertConfirm.
    DropdownMenuItem(text = { Text(I18n.tr("Message")) }, onClick = { menuExpanded.value = false; viewModel.startChatWith(friend) })
    DropdownMenuItem(text = { Text(I18n.tr("Remove friend")) }, onClick = { menuExpanded.value = false; alertKey.value = "remove" })
    DropdownMenuItem(text = { Text(I18n.tr("Block"), color = Lc.danger) }, onClick = { menuExpanded.value = false; alertKey.value = "block" })
}

class AlertDismiss(private val alertKey: MutableState<String?>) : () -> Unit {
    override fun invoke() { alertKey.value = null }
}

/**
 * Any key other than "block" gets the remove wording.
 */
@Composable
fun AlertTitle(key: String, friend: Friend) =
    Text(if (key == "block") I18n.t("Block {name}?", mapOf("name" to friend.displayName)) else I18n.t("Remove {name}?", mapOf("name" to friend.displayName)))

@Composable
fun AlertText(key: String) = Text(I18n.tr(
    if (key == "block") "They can't message you, and the chat disappears from your list."
    else "You can add each other again later."
))

@Composable
fun AlertConfirm(key: String, viewModel: AppViewModel, friend: Friend, alertKey: MutableState<String?>) =
    TextButton({
        // Closes the alert, then calls blockFriend for "block" and removeFriend for any other key.
        alertKey.value = null
        if (key == "block") viewModel.blockFriend(friend) else viewModel.removeFriend(friend)
    }) { Text(I18n.tr(if (key == "block") "Block" else "Remove"), color = Lc.danger) }

/**
 * Cancelling only clears the key, which closes the alert without touching the friend.
 */
@Composable
fun AlertDismissButton(alertKey: MutableState<String?>) = TextButton({ alertKey.value = null }) { Text(I18n.tr("Cancel")) }
