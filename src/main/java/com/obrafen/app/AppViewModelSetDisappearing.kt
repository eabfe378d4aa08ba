package com.obrafen.app

import kotlinx.coroutines.delay

/** Sets the conversation's disappearing-message timer, then reloads the conversation list;
 *  on failure shows a notice for a moment. */
suspend fun AppViewModel.setDisappearing(c: Conversation, seconds: Int?) {
    // The list reloads only after the timer write succeeds; a failing reload lands in the same
    // catches.
    try { Api.setDisappearing(c.id, seconds); setConversations(Api.conversations()) }
    catch (e: ApiException) { setNotice(e.message); delay(3500L); setNotice(null) }
    catch (e: Exception) { setNotice("No connection - the timer was not changed")
        delay(3500L); setNotice(null) }
}
