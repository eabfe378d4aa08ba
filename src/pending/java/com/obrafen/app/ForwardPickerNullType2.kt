/*
 * Returns null for every item, whatever value is passed in.
 */
package com.obrafen.app

internal object ForwardPickerNullType2 : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
