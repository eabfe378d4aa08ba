package com.obrafen.app

import org.json.JSONObject

// Hand a realtime event to the model.
class EventDispatch(
    private val model: AppViewModel,
    private val type: String,
    private val payload: JSONObject,
) {
  suspend operator fun invoke() {
    // Passed through unchanged; the model decides what each type means.
    model.handleEvent(type, payload)
  }
}
