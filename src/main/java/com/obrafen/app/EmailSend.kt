package com.obrafen.app

/* Submits the typed email to the server to receive a sign-up code. */
internal suspend fun AppViewModel.sendEmailCode(email: String) {
    try {
        // Trim surrounding whitespace before sending.
        Api.emailStart(email.trim())
        // Recorded only after the request succeeds, trimmed and lowercased.
        emailCodeSentTo = email.trim().lowercase()
    } catch (e: ApiException) {
        signUpError = e.message ?: "Could not send the email."
    } catch (e: Exception) {
        signUpError = "Could not reach Obrafen. Check your connection."
    }
    // Reached on success and on both caught failures.
    emailBusy = false
}
