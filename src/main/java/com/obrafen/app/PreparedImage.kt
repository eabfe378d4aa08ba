package com.obrafen.app

/** A picture encoded as JPEG and ready to upload: [w]×[h] pixels, with a small JPEG [thumb]. */
class PreparedImage(val jpeg: ByteArray, val w: Int, val h: Int, val thumb: ByteArray?)
