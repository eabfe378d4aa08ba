package com.obrafen.app

import android.media.MediaDataSource
import android.media.MediaPlayer
import kotlin.math.min

class VoicePlayer {
    private var player: MediaPlayer? = null

    /** Plays audio bytes through an in-memory source; onDone fires on completion or error. */
    fun play(audio: ByteArray, onDone: () -> Unit) {
        // Releases any earlier player first, so one instance never plays two clips at once.
        stop()
        val mp = MediaPlayer()
        mp.setDataSource(object : MediaDataSource() {
            override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                // Returning -1 tells MediaPlayer the end of the data has been reached.
                if (position >= audio.size) return -1
                val n = min(size, audio.size - position.toInt())
                System.arraycopy(audio, position.toInt(), buffer, offset, n)
                return n
            }
            override fun getSize(): Long = audio.size.toLong()
            override fun close() {}
        })
        mp.setOnCompletionListener { onDone() }
        // Returning true marks the error handled, so onDone is not fired a second time.
        mp.setOnErrorListener { _, _, _ -> onDone(); true }
        // Bytes it cannot prepare release the new player before the error goes on.
        try { mp.prepare() } catch (e: Exception) { mp.release(); throw e }
        mp.start()
        player = mp
        active = mp
    }

    fun stop() {
        // Cleared before release, so fraction() stops polling this player first.
        active = null
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
    }

    companion object {
        @Volatile private var active: MediaPlayer? = null
        /** Live playhead as a 0..1 fraction (0 when nothing is playing). */
        fun fraction(): Float = runCatching {
            val p = active
            // Duration is non-positive until known; the guard avoids dividing by it.
            if (p == null || p.duration <= 0) 0f else p.currentPosition.toFloat() / p.duration
        }.getOrDefault(0f).coerceIn(0f, 1f)
    }
}
