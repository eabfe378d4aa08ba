/*
 * Maps an index to the key of the link item at that index.
 */
package com.obrafen.app

class SharedListKey(val key: (LinkItem) -> Any, val items: List<LinkItem>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
