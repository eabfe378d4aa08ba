/*
 * Sorts a chat's messages into media, documents and links. from skips deleted messages and sends
 * attachments that are not view-once, voice or sticker into media (images and videos) or docs. It
 * pulls links out of the text of every message it keeps, using linksIn. Each list is ordered
 * newest first by ts.
 */
package com.obrafen.app

import java.net.URI

class SharedItems(
    val media: List<ChatMessage>,   // images + videos
    val links: List<LinkItem>,
    val docs: List<ChatMessage>,
) {
    companion object {
        // Runs starting with http(s):// or www., up to whitespace, angle brackets or quotes.
        private val URL_RE = Regex("""(?i)\b((?:https?://|www\.)[^\s<>"']+)""")

        /** (url, domain) pairs in [text]; www. links get an https:// scheme. */
        fun linksIn(text: String): List<Pair<String, String>> = URL_RE.findAll(text).mapNotNull { m ->
            var u = m.groupValues[1].trimEnd(')', '.', ',', ';', ':', '!', '?')
            if (u.startsWith("www.", true)) u = "https://$u"
            // Matches that fail to parse as a URI or have no host are dropped.
            val host = runCatching { URI(u) }.getOrNull()?.host?.removePrefix("www.") ?: return@mapNotNull null
            if (host.isBlank()) null else u to host
        }.toList()

        fun from(messages: List<ChatMessage>): SharedItems {
            val media = mutableListOf<ChatMessage>()
            val docs = mutableListOf<ChatMessage>()
            val links = mutableListOf<LinkItem>()
            for (m in messages) {
                if (m.deleted) continue
                if (m.media != null && !m.viewOnce && m.type != "voice" && m.type != "sticker") {
                    if (m.media.isImage() || m.media.isVideo()) media += m else docs += m
                }
                linksIn(m.text).forEach { (url, domain) ->
                    links += LinkItem(url, domain, m.ts, m.text.take(140))
                }
            }
            return SharedItems(
                media.sortedByDescending { it.ts },
                links.sortedByDescending { it.ts },
                docs.sortedByDescending { it.ts },
            )
        }
    }
}
