package com.obrafen.app

private class StoryImagePrep(private val bytes: ByteArray) {
    /**
     * Null means the bytes could not be prepared; the caller then throws.
     */
    fun prepare(): PreparedImage? = ImageTools.prepare(bytes)
}
