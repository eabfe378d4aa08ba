package com.obrafen.app

/** A picked file as the provider describes it; [size] is 0 when the provider cannot tell. */
class PickedFile(val name: String, val mime: String, val size: Long)
