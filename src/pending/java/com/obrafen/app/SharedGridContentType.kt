/*
 * Maps an index to the content type of the message at that index.
 */
package com.obrafen.app

class SharedGridContentType(val contentType: (ChatMessage) -> Any?, val items: List<ChatMessage>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
