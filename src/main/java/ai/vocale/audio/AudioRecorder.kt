/*
 * Records microphone audio as AAC in MPEG-4 to a cache file, then on stop copies it into
 * Music/Recordings through MediaStore. startRecording must run first to set up the recorder and
 * temp file. stopRecording releases the recorder and copies only a non-empty file. getOutputUri
 * returns the Uri of this recording's copy, or null if none was made.
 */
package ai.vocale.audio

import android.content.ContentValues
import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.annotation.RequiresApi
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var tempFile: File? = null
    /**
     * Cleared by startRecording and set by saveToMediaStore, to null if the insert fails.
     */
    private var outputFileUri: Uri? = null
    
    fun getOutputUri(): Uri? = outputFileUri

    @RequiresApi(Build.VERSION_CODES.S)
    fun startRecording(fileName: String) {
        Log.i("AudioRecorder", "Starting recording...")
        tempFile = File(context.cacheDir, "$fileName.m4a")
        outputFileUri = null
        // MediaRecorder(Context) needs API 31, hence RequiresApi; source, format, encoder and file
        // must be set before prepare.
        recorder = MediaRecorder(context).apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(tempFile?.absolutePath)

            try {
                prepare()
                start()
                Log.i("AudioRecorder", "Recording started: ${tempFile?.absolutePath}")
            } catch (e: IOException) {
                Log.e("AudioRecorder", "Prepare failed: ${e.message}")
                release()
            }
        }
    }

    fun stopRecording() {
        try {
            // A failed stop still releases the recorder, so the microphone is freed.
            recorder?.apply {
                try {
                    stop()
                } finally {
                    release()
                    recorder = null
                }
            }

            // A missing temp file has length 0, and no file at all gives 0 through the elvis, so
            // neither is copied.
            val fileSize = tempFile?.length() ?: 0L
            Log.i("AudioRecorder", "Recording stopped, temp file size: $fileSize bytes")

            if (fileSize > 0) {
                saveToMediaStore()
            } else {
                Log.e("AudioRecorder", "Temporary file is empty!")
            }
        } catch (e: RuntimeException) {
            Log.e("AudioRecorder", "stop() failed: ${e.message}")
        } catch (e: Exception) {
            Log.e("AudioRecorder", "Unexpected error: ${e.message}")
        }
    }

    private fun saveToMediaStore() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The entry is named from the current time, not from fileName, so copies saved in
            // different seconds get distinct display names.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "audio_$timeStamp.m4a")
                put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp4")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/Recordings/")
            }

            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues)
            outputFileUri = uri

            if (uri != null) {
                try {
                    // Both streams are closed by use once the copy ends or throws.
                    val outputStream = resolver.openOutputStream(uri)
                    tempFile?.let { file ->
                        FileInputStream(file).use { inputStream ->
                            outputStream?.use { output ->
                                inputStream.copyTo(output)
                            }
                        }
                    }
                    Log.i("AudioRecorder", "File saved to MediaStore: $outputFileUri")
                } catch (e: IOException) {
                    Log.e("AudioRecorder", "Failed to save file to MediaStore: ${e.message}")
                }
            } else {
                Log.e("AudioRecorder", "Failed to create MediaStore URI")
            }
        } else {
            Log.e("AudioRecorder", "Saving to MediaStore requires Android Q or higher")
        }
    }

}
