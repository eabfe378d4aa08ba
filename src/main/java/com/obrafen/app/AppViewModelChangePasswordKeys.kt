package com.obrafen.app

/**
 * Derive the new password's root keys (expensive KDF; callers run it off the Main thread).
 */
internal fun deriveRootKeys(my: Profile, new: String): RootKeys =
    VaultCrypto.deriveFromPassword(Crypto.kdf, my.username, new.toCharArray())
