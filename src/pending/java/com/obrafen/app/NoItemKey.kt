package com.obrafen.app

/** Maps every item to null. */
internal object NoItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored, and the same object is shared everywhere.
     */
    override fun invoke(it: Any?): Any? = null
}
