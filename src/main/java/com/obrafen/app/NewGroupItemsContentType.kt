/*
 * Turns a per-item content-type function into an index lookup over the given list.
 */
package com.obrafen.app

class NewGroupItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
