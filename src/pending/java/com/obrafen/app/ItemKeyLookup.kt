/*
 * Maps an index to the key of the list item at that position.
 */
package com.obrafen.app

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
