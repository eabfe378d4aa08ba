package com.obrafen.app

/**
 * Always returns null, for callers needing a key function but no key.
 */
object GifPickerNoKey : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? = null
}
