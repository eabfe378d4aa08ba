package com.obrafen.app

// リリースの1ファイル（パス・サイズ・sha256）。
class ReleaseFile(val file: String, val size: Long, val sha256: String)
