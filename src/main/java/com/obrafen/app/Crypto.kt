/*
 * Shared, reassignable Kdf defaulting to Argon2Kdf; volatile makes each reassignment visible
 * across threads.
 */
package com.obrafen.app

object Crypto {
    @Volatile var kdf: Kdf = Argon2Kdf
}
