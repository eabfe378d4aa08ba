/*
 * Derives root keys from a password and the profile's username, using the shared Crypto.kdf
 * settings.
 */
package com.obrafen.app

internal suspend fun deriveOldRootKeys(my: Profile, password: String): RootKeys = VaultCrypto.deriveFromPassword(Crypto.kdf, my.username, password.toCharArray())
