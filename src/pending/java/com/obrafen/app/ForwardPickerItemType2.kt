/*
 * Returns contentType of the list element at the given index; bad indexes throw.
 */
package com.obrafen.app

internal class ForwardPickerItemType2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override
    fun invoke(index: Int): Any? = contentType(items.get(index))
}
