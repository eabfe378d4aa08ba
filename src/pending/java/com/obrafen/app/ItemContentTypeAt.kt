/*
 * Adapts a per-friend content type function to a lookup by list index.
 */
package com.obrafen.app

private class ItemContentTypeAt(
    private val contentType: (Friend) -> Any?,
    private val items: List<Friend>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
