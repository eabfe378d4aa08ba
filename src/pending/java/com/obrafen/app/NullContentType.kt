/*
 * A function that ignores its argument and returns null for any input.
 */
package com.obrafen.app

internal object NullContentType: Function1<Any?, Void?> {
   override operator fun invoke(data: Any?): Nothing? {
    return null
   }
}
