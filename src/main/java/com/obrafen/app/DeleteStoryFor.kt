/*
 * Only the story's id reaches the engine's deleteStory call, with no conversation involved.
 */
package com.obrafen.app

suspend fun deleteStoryFor(story: Story, engine: MessagingEngine) {
    engine.deleteStory(story.id)
}
