/*
 * Returns a suspend action: "new" creates a group invite through the view model, and any other
 * value deletes the group's invite.
 */
package com.obrafen.app

internal fun groupInviteChangeAction(what: String, vm: AppViewModel, gid: Int): suspend () -> Unit = {
    if (what == "new") {
        vm.makeGroupInvite(groupId = gid)
    } else {
        Api.request(method = "DELETE", path = "/api/groups/$gid/invite")
    }
}
