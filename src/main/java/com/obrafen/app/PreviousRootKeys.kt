package com.obrafen.app

/** Derives the older root keys from the sign-in password. */
internal fun previousRootKeys(username: String, signIn: SignIn): RootKeys =
  VaultCrypto.deriveFromPassword(
    Crypto.kdf,
    username,
    signIn.password,
  )
