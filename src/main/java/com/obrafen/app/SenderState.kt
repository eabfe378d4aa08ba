package com.obrafen.app

/** A receiving chain for one peer sender key. */
class SenderState(
    val keyId: Int,
    val iteration: Int,
    val chainKey: ByteArray,
    val signingPub: ByteArray,
    val skipped: Map<Int, MessageKey> = emptyMap(),
)
