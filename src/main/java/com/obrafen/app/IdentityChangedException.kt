package com.obrafen.app

// Signals that a peer's identity key has changed; carries userId + deviceId of that peer.
class IdentityChangedException(val userId: Int, val deviceId: Int) : Exception("Safety number changed")
