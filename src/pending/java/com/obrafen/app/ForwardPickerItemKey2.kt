package com.obrafen.app

/**
 * Turns a per-item key function into a lookup by list index.
 */
internal class ForwardPickerItemKey2(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items.get(index))
}
