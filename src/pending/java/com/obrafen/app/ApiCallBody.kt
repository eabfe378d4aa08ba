/*
 * Passes a call straight to Api.callBlocking with the same arguments.
 */
package com.obrafen.app

private suspend fun callBlockingBody(
    method: String, path: String, body: ByteArray?, headers: Map<String, String>?, auth: Boolean
): RawResponse = Api.callBlocking(method, path, body, headers, auth)
