package com.obrafen.app

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Change the signed-in user's password. The response carries a fresh token for this
 * session; the vault is then moved to keys derived from the new password.
 */
internal suspend fun AppViewModel.changePassword(current: String, new: String, my: Profile, done: () -> Unit) {
    try {
        val resp = Api.request("POST", "/api/profile/change-password",
            JSONObject().put("currentPassword", current).put("newPassword", new))
        // Saved before the vault step, so later calls use the response's fresh token.
        Session.token = JSONObject(resp).getString("token")
        var message = "Password changed. Your other devices were signed out."
        try {
            val newKeys = withContext(Dispatchers.Default) { deriveRootKeys(my, new) }
            moveVault(newKeys, my, my.username)
            newKeys.wipe()
        } catch (ce: CancellationException) {
            // Cancellation is rethrown instead of becoming the partial-success message.
            throw ce
        } catch (_: Exception) {
            // The password is changed; only deriving the keys or moving the vault failed.
            message = "Password changed, but your chats could not be re-locked yet. Next time you sign in, type your previous password once when asked."
        }
        // Runs whether or not the vault move succeeded, because the password change already
        // stands.
        rememberSignIn()
        peopleMessage = message
        done()
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        profileFailure(e)
    } finally {
        // Cleared on success, failure and cancellation alike.
        profileBusy = false
    }
}
