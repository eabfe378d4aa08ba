package com.obrafen.app

// This phone was signed out of the account, so it locks and forgets its saved sign-in.
class SignedOutNotice(private val model: AppViewModel) {
  suspend operator fun invoke() {
    // The error is set first, then the saved sign-in is forgotten; locking comes last.
    model.setChatError("This phone was signed out of your account.")
    model.forgetSavedSignIn()
    model.lock()
  }
}
