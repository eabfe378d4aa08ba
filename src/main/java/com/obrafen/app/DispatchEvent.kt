/*
 * Forwards an event type and its JSON payload unchanged to handleEvent.
 */
package com.obrafen.app

import org.json.JSONObject

private suspend fun AppViewModel.dispatchEvent(type: String, payload: JSONObject) {
    handleEvent(type, payload)
}
