package com.obrafen.app

/**
 * Maps a list index to its link's content type. The index must lie within items.
 */
class SharedListContentType(val contentType: (LinkItem) -> Any?, val items: List<LinkItem>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
