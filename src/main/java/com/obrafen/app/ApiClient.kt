/*
 * Holds the server base address plus helpers that read JSON fields without throwing on null and
 * turn relative paths into full URLs.
 */
package com.obrafen.app

import org.json.JSONObject

@Volatile var BASE: String = "https://chat.service.example"

/**
 * Null when the key is missing or holds JSON null.
 */
fun JSONObject.str(k: String): String? = if (isNull(k) || !has(k)) null else getString(k)
fun JSONObject.txt(k: String, def: String = ""): String = if (isNull(k)) def else optString(k, def)
/**
 * For example, "/a.png" becomes BASE + "/a.png", and a blank path gives null.
 */
fun fullUrl(path: String?): String? =
    if (path.isNullOrBlank()) null else if (path.startsWith("http")) path else "$BASE${path}"
/** The same two reads, called with the object first. */
@JvmName("txtOf") fun txt(o: JSONObject, k: String, def: String = ""): String = o.txt(k, def)
@JvmName("strOf") fun str(o: JSONObject, k: String): String? = o.str(k)
