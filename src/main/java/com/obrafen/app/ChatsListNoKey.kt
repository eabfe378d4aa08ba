/*
 * A function that ignores its argument and always returns null.
 */
package com.obrafen.app

object ChatsListNoKey : (Any?) -> Nothing? {
    override fun invoke(container: Any?): Nothing? = null
}
