// Stand-in for the app's server, used only by the tests (never shipped in the app).
// Start: StubServer.start() in a test, or run com.obrafen.stub.MainKt (PORT env var optional).
package com.obrafen.stub

import io.javalin.Javalin
import org.json.JSONException
import org.json.JSONObject

class StubServer private constructor(private val app: Javalin) {
    /** All in-memory data of this server (users, tokens, vaults, devices, friends, chats, sockets); lock it to read or change it. */
    val state = State()

    val port: Int get() = app.port()
    val url: String get() = "http://127.0.0.1:$port"

    /** When true every request answers 503 {"error":"down"}. */
    @Volatile
    var down: Boolean = false

    /** HTTP requests being answered now (a test waits for none before it swaps the app's session). */
    val inFlight = java.util.concurrent.atomic.AtomicInteger()

    /** The build that release.json offers; the app's own (no update) until a test sets a newer one. */
    @Volatile
    var release: AppRelease = AppRelease.CURRENT

    fun stop() {
        app.stop()
    }

    companion object {
        fun start(port: Int = 0): StubServer {
            val app = Javalin.create { cfg ->
                cfg.showJavalinBanner = false
                cfg.http.maxRequestSize = 128L * 1024 * 1024 // vault batches can be large
            }
            val server = StubServer(app)
            app.before { ctx ->
                if (server.down) {
                    ctx.status(503).contentType("application/json")
                        .result(JSONObject().put("error", "down").toString())
                    ctx.skipRemainingHandlers()
                } else {
                    server.inFlight.incrementAndGet(); ctx.attribute("counted", true)
                }
            }
            app.after { ctx -> if (ctx.attribute<Boolean>("counted") == true) { ctx.attribute("counted", false); server.inFlight.decrementAndGet() } }
            app.exception(ApiError::class.java) { e, ctx ->
                ctx.status(e.status).contentType("application/json").result(e.body().toString())
            }
            app.exception(JSONException::class.java) { e, ctx ->
                ctx.status(400).contentType("application/json").result(JSONObject().put("error", "bad request: ${e.message}").toString())
            }
            app.exception(Exception::class.java) { e, ctx ->
                e.printStackTrace()   // a fault of this stand-in, shown in the test output
                ctx.status(500).contentType("application/json").result(JSONObject().put("error", "server fault: $e").toString())
            }
            // One registration function per area; more areas get added here.
            wallpaperRoutes(app)
            gifRoutes(app)
            authRoutes(app, server.state)
            profileRoutes(app, server.state)
            vaultRoutes(app, server.state)
            e2eRoutes(app, server.state)
            pushRoutes(app, server.state)
            peopleRoutes(app, server.state)
            chatRoutes(app, server.state)
            groupRoutes(app, server.state)
            statusRoutes(app, server.state)
            fileRoutes(app, server.state)
            callRoutes(app, server.state)
            updateRoutes(app) { server.release }
            realtimeRoutes(app, server.state) { server.down }
            app.start("127.0.0.1", port)
            return server
        }
    }
}
