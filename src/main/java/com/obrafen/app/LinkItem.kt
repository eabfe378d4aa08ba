package com.obrafen.app

// A shared link with its host, timestamp and accompanying text.
class LinkItem(val url: String, val host: String, val ts: Long, val text: String)
