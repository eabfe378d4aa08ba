/*
 * Presents a string iterable as a Kotlin Grouping where each string is its own key.
 */
package com.obrafen.app

/** Groups strings by themselves. */
class BubbleGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * Equal strings share one group, so "a", "b", "a" gives two keys.
     */
    override fun keyOf(element: String): String = element
}
