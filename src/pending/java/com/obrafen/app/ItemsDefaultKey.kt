/*
 * Key function that returns null for every item, whatever its value.
 */
package com.obrafen.app

private object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
