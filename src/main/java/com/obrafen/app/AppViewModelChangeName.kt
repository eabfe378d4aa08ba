package com.obrafen.app

/** Change the on-server display name for the signed-in user. */
internal suspend fun AppViewModel.changeName(name: String) {
    Api.setDisplayName(name.trim())
    // Re-read from the server, then mirror the same value into Session.
    me = Api.me()
    Session.me = me
    peopleMessage = "Name changed."
}
