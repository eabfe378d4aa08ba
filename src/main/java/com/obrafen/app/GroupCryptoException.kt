package com.obrafen.app

/** Fel vid (av)kryptering av grupp-envelopen. */
internal class GroupCryptoException(message: String) : Exception(message)
