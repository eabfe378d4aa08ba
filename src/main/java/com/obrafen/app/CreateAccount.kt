package com.obrafen.app

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

// Registers the account, switches from sign-up to sign-in, waits briefly for the
// account state, then signs in with the same credentials.
suspend fun AppViewModel.createAccount(username: String, password: String, displayName: String) {
    try {
        // Only the password goes untrimmed; the same trimmed username is reused for sign-in.
        Api.register(username.trim(), password, displayName.trim(), signUpGoogle?.ticket)
        closeSignUp()
        startSignIn()
        setSignInNote("Account created. Signing you in…")
        // Give the account state up to five seconds to settle before submitting.
        withTimeoutOrNull(5000) { snapshotFlow { account }.first { it != null } }
        // Runs even if the wait times out, since withTimeoutOrNull returns null rather than
        // throwing.
        submit(username.trim(), password.toCharArray())
    } catch (e: ApiException) {
        setSignUpError(e.message ?: "Could not create the account.")
    } catch (e: Exception) {
        setSignUpError("Could not reach Tealbrook. Check your connection.")
    }
    // Reached after success and after either caught error.
    setSignUpBusy(false)
}
