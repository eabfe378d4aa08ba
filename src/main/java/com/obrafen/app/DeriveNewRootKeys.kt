/*
 * Derives root keys from a password and the given n, using the shared Crypto.kdf settings.
 */
package com.obrafen.app

internal suspend fun deriveNewRootKeys(n: String, password: String): RootKeys = VaultCrypto.deriveFromPassword(Crypto.kdf, n, password.toCharArray())
