/*
 * Renames the signed-in user: after checking that the name is free and the password is right, it
 * re-keys the vault under the new username and then renames the profile, moving the vault back
 * under the old keys if the rename did not take effect.
 */
package com.obrafen.app

import androidx.lifecycle.viewModelScope
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun AppViewModel.changeUsernameBody(n: String, password: String, my: Profile, done: () -> Unit) {
    try {
        val avail = JSONObject(Api.request("GET", "/api/profile/username-available?username=" + URLEncoder.encode(n, "UTF-8")))
        // An absent or false available field counts as taken.
        if (!avail.optBoolean("available")) { setProfileError("That username is taken."); return }
        Api.request("POST", "/api/auth/verify-password", JSONObject().put("password", password))
        // Derive both key sets before the remote namespace changes.
        val to = withContext(Dispatchers.Default) { deriveNewRootKeys(n, password) }
        // The old keys come from the current profile so that a failed rename can restore the
        // vault.
        val from = withContext(Dispatchers.Default) { deriveOldRootKeys(my, password) }
        moveVault(to, my, n)
        var committed = false
        try {
            Api.request("PATCH", "/api/profile/me",
                JSONObject().put("display_name", my.displayName).put("username", n))
        } catch (rename: CancellationException) {
            throw rename
        } catch (rename: Exception) {
            // A transport failure may hide an accepted rename; ask the server before rolling back.
            if (rename !is ApiException) {
                // Any failure of this check counts as not committed.
                committed = runCatching { Api.me().username == n }.getOrDefault(false)
            }
            if (!committed) {
                // Rollback errors are swallowed so that the original rename error is the one that
                // surfaces.
                runCatching { moveVault(from, my, my.username) }
                throw rename
            }
        }
        to.wipe(); from.wipe()
        val successMessage = "Your username is now @$n. Sign in with it."
        // Ending the session makes the user sign in again under the new name.
        logout(); setNotice(successMessage)
        viewModelScope.launch { clearNoticeAfterDelay(successMessage) }
        done()
    } catch (c: CancellationException) { throw c
    } catch (e: Exception) { profileFailure(e) }
    finally { setProfileBusy(false) }
}
