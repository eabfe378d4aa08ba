/*
 * Records microphone speech into an in-memory AAC stream on a background daemon thread that
 * start() launches. That thread owns both the AudioRecord and the encoder. The caller and the
 * thread share the volatile running, startedAt, limitMs, failed and level fields, plus the output
 * buffer. stop() and cancel() clear running to ask the loop to queue end-of-stream, then wait up
 * to three seconds for the thread. After that, stop() packages the bytes and cancel() discards
 * them.
 */
package com.obrafen.app

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream

/**
 * Captures 16 kHz mono PCM from the microphone and feeds it continuously into an AAC
 * encoder, queueing an end-of-stream flag on stop() or once maxMs has passed. Each
 * encoded frame is written to the output stream behind a manually built ADTS header.
 */
class VoiceRecorder {
    @Volatile private var running = false
    @Volatile private var startedAt = 0L
    @Volatile private var limitMs = 0L
    private val out = ByteArrayOutputStream()
    private var thread: Thread? = null

    /** True when the capture thread failed with an exception. */
    @Volatile var failed = false
        private set

    /** Current input loudness 0..1, updated while recording. */
    @Volatile var level: Float = 0f
        private set

    fun start(maxMs: Long = 5 * 60 * 1000L) {
        // A second start() while a capture is running is ignored, so one recorder never owns two
        // threads.
        if (running) return
        running = true
        failed = false
        out.reset()
        startedAt = System.currentTimeMillis()
        limitMs = maxMs
        thread = Thread {
            var ar: AudioRecord? = null
            var enc: MediaCodec? = null
            try {
                val rate = 16_000
                val minBuf = AudioRecord.getMinBufferSize(
                    rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                ar = AudioRecord(
                    MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, 8_192) * 2)
                if (ar.state != AudioRecord.STATE_INITIALIZED) error("microphone unavailable")

                val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 1).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, 32_000)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
                }
                enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                    configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    start()
                }
                ar.startRecording()

                val buf = ByteArray(4096)
                val info = MediaCodec.BufferInfo()
                var eos = false
                var pos = 0L // nominal input position in microseconds
                while (!eos) {
                    // Checked on each pass, so after stop() or the time limit the next free input
                    // buffer carries an empty end-of-stream marker instead of microphone data.
                    val finishing = !running || System.currentTimeMillis() - startedAt > maxMs
                    val inIdx = enc.dequeueInputBuffer(10_000)
                    if (inIdx >= 0) {
                        val ib = enc.getInputBuffer(inIdx)!!
                        val n = if (finishing) 0 else ar.read(buf, 0, minOf(buf.size, ib.capacity()))
                        when {
                            finishing -> enc.queueInputBuffer(inIdx, 0, 0, pos, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            n > 0 -> {
                                ib.clear(); ib.put(buf, 0, n)
                                var peak = 0
                                var i = 0
                                // Samples are 16-bit little-endian and the high byte keeps its
                                // sign: bytes 0x00, 0x80 give -32768, abs 32768, and a level of 1.
                                while (i < n - 1) {
                                    peak = maxOf(peak, kotlin.math.abs(
                                        (buf[i].toInt() and 0xff) or (buf[i + 1].toInt() shl 8)))
                                    i += 2
                                }
                                level = (peak / 32768f).coerceIn(0f, 1f)
                                enc.queueInputBuffer(inIdx, 0, n, pos, 0)
                                // The timestamp advances by the byte count over 32000 bytes per
                                // second, so a 4096-byte read adds 128000 microseconds.
                                pos += (n.toLong() * 1_000_000L) / (rate * 2L)
                            }
                        }
                    }
                    // Drains every ready output buffer without waiting; the outer loop ends only
                    // once the encoder returns the end-of-stream flag.
                    while (true) {
                        val oi = enc.dequeueOutputBuffer(info, 0)
                        if (oi >= 0) {
                            // Codec-config buffers are dropped because each ADTS header already
                            // states the profile, rate and channel count.
                            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                                // The length in the header counts its own 7 bytes, so a 200-byte
                                // frame is recorded as 207.
                                val frameLen = info.size + 7
                                val data = ByteArray(info.size)
                                val ob = enc.getOutputBuffer(oi)!!
                                ob.position(info.offset); ob.get(data)
                                out.write(adts(frameLen, rate))
                                out.write(data)
                            }
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) eos = true
                            enc.releaseOutputBuffer(oi, false)
                        } else break
                    }
                }
            } catch (e: Exception) {
                // The error is only flagged, and stop() then returns null instead of partial
                // audio.
                failed = true
            } finally {
                runCatching { ar?.stop() }; runCatching { ar?.release() }
                runCatching { enc?.stop() }; runCatching { enc?.release() }
                // Cleared even after a failure, so a later start() is not ignored.
                running = false
            }
        }.apply { isDaemon = true; start() }
    }

    fun stop(): Recorded? {
        running = false
        thread?.join(3_000); thread = null
        // Capture ends at maxMs, so time after it is not part of the recording.
        val duration = minOf(System.currentTimeMillis() - startedAt, limitMs)
        // Output under 200 bytes is treated as no usable recording.
        if (failed || out.size() < 200) return null
        return Recorded(out.toByteArray(), duration)
    }

    /**
     * Waits for the thread as stop() does, then throws away whatever it captured.
     */
    fun cancel() { running = false; thread?.join(3_000); thread = null; out.reset() }

    /** 7-byte ADTS header for one AAC-LC frame of `len` total bytes. */
    private fun adts(len: Int, rate: Int): ByteArray {
        // Any rate other than 44.1 or 48 kHz uses the 16 kHz index.
        val freq = when (rate) { 44100 -> 4; 48000 -> 3; else -> 8 } // 16000
        val profile = 2 // AAC-LC
        // The 13-bit length is split over bytes four to six: for 207, shifting right by 3 gives
        // 25, and the low bits 7 become 0xE0, which is OR'd with 0x1F into 0xFF.
        return byteArrayOf(
            0xFF.toByte(),
            0xF1.toByte(),
            (((profile - 1) shl 6) or (freq shl 2) or (1 shr 2)).toByte(),
            ((1 and 3 shl 6) or (len shr 11)).toByte(),
            ((len shr 3) and 0xFF).toByte(),
            (((len and 7) shl 5) or 0x1F).toByte(),
            0xFC.toByte()
        )
    }
}
