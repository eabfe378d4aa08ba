package com.obrafen.app

import org.json.JSONObject

/**
 * Join through an invite link. When the server reports that you are already a
 * member the group opens at once; otherwise a dialog says that an admin has to
 * let you in. [seed] is the group preview, used to seed the group's details
 * when the group opens at once.
 */
suspend fun AppViewModel.joinGroupInvite(value: String, seed: JSONObject?) {
    try {
        val r = JSONObject(Api.request("POST", "/api/groups/invite/$value/join"))
        // A missing alreadyMember flag reads as false, so the request dialog shows.
        if (r.optBoolean("alreadyMember")) {
            if (seed != null) {
                // A failed seed is ignored so the group still opens.
                runCatching { groupEngine?.seedFromPreview(r.getInt("groupId"), seed) }
            }
            refreshGroups(); openGroup(r.getInt("groupId"))
        } else inviteDialog = AppViewModel.InviteDialog("Request sent", "An admin of the group will let you in. You will see the group in your chats once they do.")
    } catch (e: ApiException) { inviteDialog = AppViewModel.InviteDialog("Could not join", e.message ?: "Try again later.") }
}
