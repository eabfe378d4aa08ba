package com.obrafen.app

// This device's account was signed out; show the reason, drop the saved
// sign-in, and lock.
internal fun AppViewModel.handleSignedOut() {
    // The reason is set before locking, so it is already recorded when lock() runs.
    setChatError("This phone was signed out of your account.")
    forgetSavedSignIn()
    lock()
}
