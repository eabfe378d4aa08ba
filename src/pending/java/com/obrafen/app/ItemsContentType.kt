/*
 * Turns a list index into items[it] and returns contentType of that element; an index outside
 * items throws.
 */
package com.obrafen.app

internal class ItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) {
    operator fun invoke(it: Int): Any? = contentType(items[it])
}
