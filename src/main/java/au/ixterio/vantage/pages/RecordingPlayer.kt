package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer
import kotlin.concurrent.thread

/**
 * Plays a recording back through the speakers: MP3 is decoded to PCM once at load,
 * then streamed to the desktop audio line in a background thread.
 * Exposes position and duration for drawing and seeking a progress bar.
 * If decoding fails, [loaded] stays false and Play no-ops.
 */
class RecordingPlayer {
    /**
     * Compose state, so UI that reads it redraws when loading finishes.
     */
    var loaded by mutableStateOf(false)
        private set
    var playing by mutableStateOf(false)
        private set
    var duration = 0.0
        private set

    private var pcm = ByteArray(0)
    private var rate = 16000f
    private var channels = 1
    @Volatile private var offset = 0
    @Volatile private var stop = false
    private var line: SourceDataLine? = null
    private var worker: Thread? = null

    private val frameBytes get() = 2 * channels

    /** Current playhead in seconds, derived from how much PCM has been written. */
    val position: Double get() = offset.toDouble() / frameBytes / rate

    /** Decode the MP3 bytes to PCM and prepare for playback. Returns true on success. */
    fun load(mp3: ByteArray): Boolean = runCatching {
        val bitstream = Bitstream(ByteArrayInputStream(mp3))
        val decoder = Decoder()
        // Only a starting capacity; the stream grows if the decoded audio is larger.
        val pcmOut = ByteArrayOutputStream(mp3.size * 6)
        while (true) {
            val header = bitstream.readFrame() ?: break
            val frame = decoder.decodeFrame(header, bitstream) as SampleBuffer
            // Rate and channel count come from each decoded frame, so the last frame's values are
            // used for the whole recording.
            rate = frame.sampleFrequency.toFloat()
            channels = frame.channelCount
            val s = frame.buffer
            for (i in 0 until frame.bufferLength) {
                val v = s[i].toInt()
                // Low byte first, matching the little-endian format opened in play().
                pcmOut.write(v and 0xff)        // little-endian 16-bit
                pcmOut.write((v shr 8) and 0xff)
            }
            bitstream.closeFrame()
        }
        pcm = pcmOut.toByteArray()
        // Example: 32000 bytes of 16 kHz mono is 32000 / 2 / 16000 = 1.0 s.
        duration = pcm.size.toDouble() / frameBytes / rate
        loaded = pcm.isNotEmpty()
        loaded
    }.getOrDefault(false)

    /** Jump to a time; the new position takes effect on the next buffer (flush this one). */
    fun seek(seconds: Double) {
        // Converts to a whole frame first so the byte offset always lands on a frame boundary,
        // e.g. 1.5 s at 16 kHz mono gives frame 24000, byte 48000.
        val frame = (seconds.coerceIn(0.0, duration) * rate).toInt()
        offset = (frame * frameBytes).coerceIn(0, pcm.size)
        // Drops audio already queued in the line so the jump is heard at once.
        line?.flush()
    }

    fun play() {
        if (!loaded || playing) return
        if (offset >= pcm.size) offset = 0           // replay from the top when it ended
        stop = false
        playing = true
        worker = thread(name = "recording", isDaemon = true) {
            runCatching {
                val fmt = AudioFormat(rate, 16, channels, true, false)
                val l = AudioSystem.getSourceDataLine(fmt).also {
                    line = it
                    it.open(fmt)
                    it.start()
                }
                // At 16 kHz mono this is 800 frames, or 1600 bytes.
                val chunk = frameBytes * (rate / 20).toInt() // ~50 ms
                while (!stop && offset < pcm.size) {
                    val n = minOf(chunk, pcm.size - offset)
                    // Snapshot so a seek made during the blocking write is not overwritten.
                    val at = offset
                    l.write(pcm, at, n)
                    if (offset == at) offset = at + n        // unchanged by a seek → advance
                }
                // Drain only on a natural end; after pause or close, stop promptly.
                if (!stop) l.drain()
                l.stop()
                l.close()
            }
            // Runs even when opening or writing failed, so playing always returns to false.
            line = null
            playing = false
        }
    }

    fun pause() {
        stop = true
        // Flush cuts queued audio; offset is kept, so play() continues from it.
        line?.flush()
    }

    /** Stops playback so the worker releases the audio line. */
    fun close() {
        stop = true
        line?.flush()
    }
}
