package com.obrafen.app

/**
 * Sign-in credentials. Password is a mutable array (not String) so it can be zeroed
 * once consumed — a String would linger on the heap until GC.
 */
class SignIn(
    val username: String,
    val password: CharArray,
    val startAgain: Boolean = false,
)
