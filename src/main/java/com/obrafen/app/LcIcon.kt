package com.obrafen.app

/** Vector icon: stroked [paths] drawn with [stroke] width, plus optional [filled] paths. */
class LcIcon(val paths: List<String>, val stroke: Float = 2f, val filled: List<String> = emptyList())
