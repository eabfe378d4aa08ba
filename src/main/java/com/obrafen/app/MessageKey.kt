package com.obrafen.app

/** Per-message key and nonce. */
class MessageKey(val key: ByteArray, val nonce: ByteArray)
