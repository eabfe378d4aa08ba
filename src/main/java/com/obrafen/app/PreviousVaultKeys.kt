package com.obrafen.app

/** Derives vault keys from a copy of the sign-in password. */
internal fun previousVaultKeys(username: String, signIn: SignIn): VaultKeys =
  VaultCrypto.derive(
    Crypto.kdf,
    username,
    signIn.password.copyOf(),
  )
