package com.obrafen.app

// Derive the chat root keys for a SignIn result.
fun deriveRootKeys(s: SignIn): RootKeys =
    VaultCrypto.deriveFromPassword(Crypto.kdf, s.username, s.password)
