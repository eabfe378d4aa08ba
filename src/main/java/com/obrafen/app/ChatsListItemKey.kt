/*
 * Maps an index to its row, then to that row's key.
 */
package com.obrafen.app

internal class ChatsListItemKey(
    private val key: (ListRow) -> Any?,
    private val items: List<ListRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
