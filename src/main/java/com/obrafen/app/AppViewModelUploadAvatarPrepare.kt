/*
 * Turns avatar bytes into a PreparedImage through ImageTools, passing 512.
 */
package com.obrafen.app

internal fun AppViewModel.preparePhoto(bytes: ByteArray): PreparedImage =
    ImageTools.prepare(bytes, 512)
