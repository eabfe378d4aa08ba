/*
 * Turns a per-item key function into an index-based one by looking up items[index].
 */
package com.obrafen.app

class GifPickerKeyAt(
  private val key: (Any?) -> Any?,
  private val items: List<GifItem>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
