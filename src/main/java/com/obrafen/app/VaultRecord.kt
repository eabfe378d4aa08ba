package com.obrafen.app

/** A decrypted record plus its current version (for optimistic concurrency). */
class VaultRecord(val data: ByteArray, val version: Int)
