/*
 * Hands raw image bytes to ImageTools.prepare; callers treat null as unreadable.
 */
package com.obrafen.app

internal class StoryImagePrep(private val bytes: ByteArray) {
    fun prepare(): PreparedImage? = ImageTools.prepare(bytes)
}
