/*
 * Returns a suspend action that POSTs a decline for request id in group gid.
 */
package com.obrafen.app

internal fun declineGroupRequestAction(gid: Int, id: Int): suspend () -> Unit = { Api.request("POST", "/api/groups/$gid/requests/$id/decline") }
