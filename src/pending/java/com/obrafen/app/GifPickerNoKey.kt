/*
 * Key function that returns null for every item, so no custom key is given.
 */
package com.obrafen.app

object GifPickerNoKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
