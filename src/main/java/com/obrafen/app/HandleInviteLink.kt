/*
 * Resolves an invite link into a dialog in `inviteDialog`. Kind "u" looks up a user through friend
 * search, and any other kind is treated as a group invite code. No request or join is sent here:
 * the dialog's `onConfirm` launches `sendFriendRequest` or `joinGroupInvite` in `viewModelScope`
 * once the user confirms. Links to an existing friend or a group already joined open the chat
 * directly. API errors and connection errors each become their own dialog.
 */
package com.obrafen.app

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns an invite link into a dialog: you always see who you are about to
 * connect with before anything is sent or joined.
 */
suspend fun AppViewModel.handleInviteLink(kind: String, value: String, url: String) {
    try {
        if (kind == "u") {
            // Only the first search result is used, and an empty array ends in the not-found
            // dialog.
            val raw = Api.request("GET", "/api/friends/search?q=" + URLEncoder.encode(value, "UTF-8"))
            val list = JSONArray(raw)
            if (list.length() == 0) {
                inviteDialog =
                    AppViewModel.InviteDialog(
                        "Not found",
                        "There is no one called @$value on Sunvale.",
                    )
                return
            }
            val match = list.getJSONObject(0)
            // `optString` gives an empty string when `display_name` is absent, so a missing or
            // blank name falls back to the username.
            val found = match.optString("display_name").ifBlank { match.getString("username") }
            // Already a friend: open the chat, nothing to confirm.
            val friend = friends.firstOrNull { it.id == match.getInt("id") }
            // A match whose id is already in `friends` opens that chat and skips the dialog.
            if (friend != null) {
                startChatWith(friend)
                return
            }
            inviteDialog =
                AppViewModel.InviteDialog(
                    "Add $found?",
                    "@${match.getString("username")} will get a friend request.",
                    "Send friend request",
                    onConfirm = { viewModelScope.launch { sendFriendRequest(match, found) } },
                )
        } else {
            val raw = Api.request("GET", "/api/groups/invite/$value")
            val info = JSONObject(raw)
            // No dialog for a member: the groups are refreshed and the group is opened by
            // `groupId`.
            if (info.optBoolean("alreadyMember")) {
                refreshGroups()
                openGroup(info.getInt("groupId"))
                return
            }
            if (info.optBoolean("pending")) {
                inviteDialog =
                    AppViewModel.InviteDialog(
                        "Request sent",
                        "An admin of the group will let you in. You will see the group in your chats once they do.",
                    )
                return
            }
            // Name and photo come only from the preview, read with the part of the link after '#'.
            val autoApprove = info.optBoolean("autoApprove")
            // Without a '#' in the url the fragment passed is empty, and `seed` is null whenever
            // `previewOf` returns null.
            val seed = previewOf(info.optString("preview"), url.substringAfter('#', ""))
            val seedName = seed?.optString("n").orEmpty()
            // A `MediaRef` that fails to parse gives null, and the picture is loaded on the IO
            // dispatcher.
            val seedBitmap = seed?.optJSONObject("p")
                ?.let { runCatching { MediaRef.from(it) }.getOrNull() }
                ?.let { withContext(Dispatchers.IO) { loadSeedBitmap(it) } }
            // With a seed and no `autoApprove` and `memberCount` 5, the text is "5 people. An
            // admin will let you in."
            val body = when {
                seed != null && autoApprove -> "${info.optInt("memberCount")} people."
                seed != null -> "${info.optInt("memberCount")} people. An admin will let you in."
                autoApprove -> "Private group, ${info.optInt("memberCount")} people. Its name and photo stay private until you join."
                else -> "Private group, ${info.optInt("memberCount")} people. Its name and photo stay private until an admin lets you in."
            }
            inviteDialog =
                AppViewModel.InviteDialog(
                    seedName.ifBlank { "Join this group?" },
                    body,
                    "Join",
                    seedBitmap = seedBitmap,
                    onConfirm = { viewModelScope.launch { joinGroupInvite(value, seed) } },
                )
        }
    } catch (e: ApiException) {
        inviteDialog =
            AppViewModel.InviteDialog("Link not valid", e.message ?: "This invite link does not work any more.")
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not caught below and shown as "No
        // connection".
        throw e
    } catch (e: Exception) {
        inviteDialog =
            AppViewModel.InviteDialog("No connection", "Could not reach Sunvale. Check your connection and try again.")
    }
}
