/*
 * Turns an index into its row, then into that row's content type.
 */
package com.obrafen.app

internal class ChatsListItemContentType(
    private val contentType: (ListRow) -> Any,
    private val items: List<ListRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
