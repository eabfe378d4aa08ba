package com.obrafen.app

/** The Argon2id core that key derivation runs on (Argon2Kdf in the app). */
interface Kdf {
    fun argon2id(password: ByteArray, salt: ByteArray, iterations: Int, memoryKiB: Int): ByteArray
}
