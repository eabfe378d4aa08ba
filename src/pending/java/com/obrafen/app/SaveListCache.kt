/*
 * Writes the serialized lists only when a saved sign-in exists whose username matches the
 * profile's, ignoring case; any exception is returned inside the Result.
 */
package com.obrafen.app

import android.app.Application
import org.json.JSONObject

fun cacheListsForUser(app: Application, profile: Profile, obj: JSONObject): Result<Unit> {
    return runCatching {
        if (SavedSignIn.exists(app)) {
            val saved = SavedSignIn.load(app)
            if (saved?.username.equals(profile.username, true)) {
                SavedSignIn.saveLists(app, obj.toString())
            }
        }
    }
}
