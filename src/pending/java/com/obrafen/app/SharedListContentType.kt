/*
 * Maps an index to the content type of the link item at that index.
 */
package com.obrafen.app

class SharedListContentType(val contentType: (LinkItem) -> Any?, val items: List<LinkItem>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
