/*
 * An API failure carrying HTTP status, optional parsed body and a session-killed flag.
 */
package com.obrafen.app

import org.json.JSONObject

class ApiException(
    val status: Int, message: String,
    val sessionKilled: Boolean = false,
    val body: JSONObject? = null,
) : Exception(message)
