package com.obrafen.app

/** Our own sending chain for a sender key. */
class SenderChain(
    val keyId: Int,
    val iteration: Int,
    val chainKey: ByteArray,
    val signingPub: ByteArray,
    val signingPriv: ByteArray,
)
