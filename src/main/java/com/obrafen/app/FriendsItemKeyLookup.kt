/*
 * Adapts a per-item key function into a lookup by index over items.
 */
package com.obrafen.app

internal class FriendsItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
