// Stand-in for Argon2Kt, whose real build is JNI for Android devices: the same calls, with the
// hashing done by BouncyCastle's Argon2BytesGenerator.
package com.lambdapioneer.argon2kt

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

enum class Argon2Mode(internal val type: Int) {
    ARGON2_D(Argon2Parameters.ARGON2_d),
    ARGON2_I(Argon2Parameters.ARGON2_i),
    ARGON2_ID(Argon2Parameters.ARGON2_id),
}

/**
 * Holds only the raw hash, unlike Argon2Kt's result, which can also give an encoded string.
 */
class Argon2KtResult(private val raw: ByteArray) {
    fun rawHashAsByteArray(): ByteArray = raw.copyOf()
}

class Argon2Kt {
    fun hash(
        mode: Argon2Mode,
        password: ByteArray,
        salt: ByteArray,
        tCostInIterations: Int,
        mCostInKibibyte: Int,
        parallelism: Int = 1,
        hashLengthInBytes: Int = 32,
    ): Argon2KtResult {
        val params = Argon2Parameters.Builder(mode.type)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt)
            .withIterations(tCostInIterations)
            .withMemoryAsKB(mCostInKibibyte)
            .withParallelism(parallelism)
            .build()
        val out = ByteArray(hashLengthInBytes)
        Argon2BytesGenerator().apply { init(params) }.generateBytes(password, out)
        return Argon2KtResult(out)
    }
}
