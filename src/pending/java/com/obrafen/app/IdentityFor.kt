/*
 * Fetches a user's identity bytes for one key version, or null.
 */
package com.obrafen.app

suspend fun identityFor(engine: MessagingEngine, uid: Int, keyVer: Int): ByteArray? = engine.identityOf(uid, keyVer)
