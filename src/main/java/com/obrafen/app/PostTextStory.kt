/*
 * Posts the trimmed text as a "text" story with the given color, passing null as the last
 * argument.
 */
package com.obrafen.app

suspend fun postTextStory(engine: MessagingEngine, text: String, color: Int) {
    engine.postStory("text", text.trim(), color, null)
}
