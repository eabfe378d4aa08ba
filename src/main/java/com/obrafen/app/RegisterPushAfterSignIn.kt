package com.obrafen.app

// Register for push after sign-in and keep whether it succeeded.
suspend fun AppViewModel.registerPushAfterSignIn() { pushOn = Push.register(application) }
