package com.obrafen.app

/**
 * An exception that carries only a message, with no cause attached.
 */
class EnvelopeException(message: String) : Exception(message)
