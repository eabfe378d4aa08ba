// Stand-in for the app's server, used only by the tests (never shipped in the app).
// Start: run com.obrafen.stub.MainKt; listens on $PORT or a free port and prints its url.
package com.obrafen.stub

fun main() {
    val port = System.getenv("PORT")?.toIntOrNull() ?: 0
    val server = StubServer.start(port)
    println(server.url)
}
