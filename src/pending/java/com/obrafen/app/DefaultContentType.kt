/*
 * A content-type function that returns null for every item it is given.
 */
package com.obrafen.app

private object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
