package com.obrafen.app

/** ICE servers for one call: the STUN/TURN urls with the credentials the server minted. */
class TurnConfig(val urls: List<String>, val username: String?, val credential: String?)
