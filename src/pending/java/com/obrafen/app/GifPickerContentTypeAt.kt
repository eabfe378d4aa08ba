/*
 * Turns a per-item content-type function into an index-based one by looking up items[index].
 */
package com.obrafen.app

class GifPickerContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<GifItem>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
