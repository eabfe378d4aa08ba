/*
 * Adapts a per-friend key function to a lookup by list index.
 */
package com.obrafen.app

private class ItemKeyAt(
    private val key: (Friend) -> Any,
    private val items: List<Friend>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
