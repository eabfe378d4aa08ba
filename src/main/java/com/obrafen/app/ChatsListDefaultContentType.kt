/*
 * Function object that returns null for every item, whatever its value or type.
 */
package com.obrafen.app

object ChatsListDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
