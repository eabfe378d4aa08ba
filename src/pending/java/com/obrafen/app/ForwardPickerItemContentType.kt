/*
 * Maps a list index to the content type of that friend.
 */
package com.obrafen.app

private class ForwardPickerItemContentType(
    private val contentType: (Friend) -> Any?,
    private val items: List<Friend>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
