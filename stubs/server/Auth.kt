// Stand-in for the app's server (used by the tests and the start command): accounts and sign-in.
package com.obrafen.stub

import io.javalin.Javalin
import org.json.JSONObject

/** What sign-up the server offers; tests may change it. */
object SignupConfig {
    @Volatile var open = true
    @Volatile var google = false
    @Volatile var email = true
}

fun authRoutes(app: Javalin) {
    app.get("/api/auth/config") { ctx ->
        ctx.contentType("application/json").result(JSONObject()
            .put("registrationOpen", SignupConfig.open)
            .put("google", SignupConfig.google)
            .put("email", SignupConfig.email).toString())
    }
}
