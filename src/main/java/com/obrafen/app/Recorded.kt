package com.obrafen.app

// 録音した音声のバイト列と長さ（ミリ秒）。
class Recorded(val audio: ByteArray, val durationMs: Long)
