/*
 * Reads the microphone as mono 16-bit PCM at 16 kHz through AudioRecord, on a thread of its own,
 * and hands each chunk of at most 320 bytes (10 ms) to onChunk until stopRecording stops and
 * releases the recorder. A second stopRecording does nothing.
 */
package ai.vocale.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log

class RealTimeAudioRecorder(
    context: Context,
    private val onChunk: (ByteArray) -> Unit
) {
    private var audioRecord: AudioRecord? = null
    private var readerThread: Thread? = null
    @Volatile
    private var isRecording = false

    // The caller asks for RECORD_AUDIO before streaming.
    @SuppressLint("MissingPermission")
    @Synchronized
    fun startRecording() {
        if (audioRecord != null) return
        val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING,
            maxOf(minBufferSize, CHUNK_SIZE * 4)
        )
        record.startRecording()
        audioRecord = record
        isRecording = true
        Log.i("RealTimeAudioRecorder", "Recording started")

        readerThread = Thread {
            val buffer = ByteArray(CHUNK_SIZE)
            while (isRecording) {
                val read = record.read(buffer, 0, buffer.size)
                if (read < 0) {
                    Log.e("RealTimeAudioRecorder", "read failed: $read")
                    break
                }
                if (read > 0 && isRecording) onChunk(buffer.copyOf(read))
            }
        }.apply { start() }
    }

    @Synchronized
    fun stopRecording() {
        val record = audioRecord ?: return
        isRecording = false
        readerThread?.join()
        readerThread = null
        record.stop()
        record.release()
        audioRecord = null
        Log.i("RealTimeAudioRecorder", "Recording stopped")
    }

    private companion object {
        const val SAMPLE_RATE = 16000
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        const val CHUNK_SIZE = 320
    }
}
