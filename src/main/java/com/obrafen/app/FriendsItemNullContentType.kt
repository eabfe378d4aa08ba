/*
 * A content-type function that ignores its item and always returns null.
 */
package com.obrafen.app

internal object FriendsItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
