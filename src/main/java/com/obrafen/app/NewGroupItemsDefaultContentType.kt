package com.obrafen.app

// Default content type for list items: none.
object NewGroupItemsDefaultContentType : (Any?) -> Nothing? {

    /**
     * Returning null gives every item the same, unspecified content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
