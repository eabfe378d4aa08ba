/*
 * Returns null for every FriendRequest, whatever that request holds.
 */
package com.obrafen.app

internal object FriendRequestItemsNoContentType {
    operator fun invoke(it: FriendRequest) = null
}
