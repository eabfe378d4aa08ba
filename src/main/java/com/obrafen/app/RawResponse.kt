package com.obrafen.app

// バイナリ応答の生バイト＋レスポンスヘッダ。
class RawResponse(val bytes: ByteArray, val headers: Map<String, String>)
