/*
 * Turns a list index into items[it] and returns key of that element; an index outside items
 * throws.
 */
package com.obrafen.app

internal class ItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) {
    operator fun invoke(it: Int): Any? = key(items[it])
}
