/*
 * Returns null for every Friend, whatever that Friend holds.
 */
package com.obrafen.app

internal object FriendItemsNoContentType {
    operator fun invoke(it: Friend) = null
}
