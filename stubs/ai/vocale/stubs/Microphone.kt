/*
 * Stand-in for the device's microphone under Robolectric. speak(words) sets what is "spoken":
 * MicrophoneMediaRecorder, a shadow of MediaRecorder, writes the words into its output file when
 * recording stops (with nothing said, no audio has arrived and stop fails, as on a device), and
 * each new AudioRecord plays them once as 16-bit PCM (each character as the high byte of one
 * sample, low byte 0), then silence, paced like a 16 kHz microphone.
 */
package ai.vocale.stubs

import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaRecorder

object Microphone {
    @Volatile
    var words = ""
        private set

    /** The recorder last started. */
    @Volatile
    var recorder: MicrophoneMediaRecorder? = null
        internal set

    fun speak(words: String) {
        this.words = words
        val sources = Collections.synchronizedMap(WeakHashMap<AudioRecord, PcmSource>())
        ShadowAudioRecord.setSourceProvider { record -> sources.getOrPut(record) { PcmSource(words) } }
    }

    private class PcmSource(words: String) : ShadowAudioRecord.AudioRecordSource {
        private val characters = words.toByteArray(Charsets.ISO_8859_1)
        private var next = 0
        private var bytesPlayed = 0L
        private val startedAt = System.nanoTime()

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val size = sizeInBytes and 1.inv()
            // 16 kHz of 2-byte samples is 32000 bytes a second.
            val due = startedAt + bytesPlayed * 1_000_000_000L / 32000
            val wait = due - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            for (i in 0 until size step 2) {
                audioData[offsetInBytes + i] = 0
                audioData[offsetInBytes + i + 1] = if (next < characters.size) characters[next++] else 0
            }
            bytesPlayed += size
            return size
        }
    }
}

@Implements(MediaRecorder::class)
class MicrophoneMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        super.start()
        Microphone.recorder = this
    }

    @Implementation
    override fun stop() {
        if (Microphone.words.isEmpty()) throw RuntimeException("stop failed.")
        super.stop()
        outputPath?.let { File(it).writeText(Microphone.words) }
    }
}
