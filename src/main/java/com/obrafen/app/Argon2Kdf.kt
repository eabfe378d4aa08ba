/*
 * Stateless Kdf implementation that derives keys with Argon2id through the argon2kt library.
 */
package com.obrafen.app

import com.lambdapioneer.argon2kt.Argon2Kt
import com.lambdapioneer.argon2kt.Argon2Mode

object Argon2Kdf : Kdf {
    /**
     * Always returns 32 raw bytes using a single lane, while iterations and memory in KiB pass
     * through unchanged.
     */
    override fun argon2id(password: ByteArray, salt: ByteArray, iterations: Int, memoryKiB: Int): ByteArray =
        Argon2Kt().hash(
            Argon2Mode.ARGON2_ID,
            password, salt,
            tCostInIterations = iterations,
            mCostInKibibyte = memoryKiB,
            parallelism = 1,
            hashLengthInBytes = 32
        ).rawHashAsByteArray()
}
