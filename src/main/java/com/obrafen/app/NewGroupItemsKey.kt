/*
 * Maps a list index to its item's key; an out-of-range index throws.
 */
package com.obrafen.app

class NewGroupItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
