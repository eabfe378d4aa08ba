package com.obrafen.app

import org.json.JSONObject

/** Sends a friend request to the user named in [p]. */
suspend fun AppViewModel.sendFriendRequest(p: JSONObject, name: String) {
    try {
        // Only ApiException becomes a dialog; other exceptions, such as a missing username, reach
        // the caller.
        Api.request("POST", "/api/friends/requests", JSONObject().put("username", p.getString("username")))
        inviteDialog = AppViewModel.InviteDialog("Request sent", "We told $name. You can chat once they accept.")
    } catch (e: ApiException) { inviteDialog = AppViewModel.InviteDialog("Could not send", e.message ?: "Try again later.") }
}
