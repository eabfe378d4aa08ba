package com.obrafen.app

/**
 * Maps an index to its item's key; out-of-range indices throw.
 */
class NewGroupItemsKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
