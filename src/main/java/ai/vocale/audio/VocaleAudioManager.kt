/*
 * Manages microphone permission and two voice-to-form paths for a host Activity. A permission
 * check sets a flag, and both toggle methods refuse to run while it is false. The host must
 * forward permission results to onRequestPermissionsResult. toggleRecording alternates between
 * starting a file recording and stopping it, then uploads the file with an event built from the
 * form schema and fills the form from the returned schema on the main thread.
 * toggleSocketRecording alternates between starting and stopping a streaming manager whose
 * messages show transcripts as toasts and fill the form when a finish or completion message
 * arrives; its isStreaming flag is kept apart from isRecording.
 */
package ai.vocale.audio

import ai.vocale.api.SchemaItem
import ai.vocale.utils.FormField
import ai.vocale.utils.FormFiller
import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleCoroutineScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class VocaleAudioManager(
    val activity: Activity,
    private val lifecycleScope: LifecycleCoroutineScope,
    var siteId: String,
    private var formId: String
) {

    /**
     * onRequestPermissionsResult ignores any result whose request code differs from this one.
     */
    private val REQUEST_RECORD_AUDIO_PERMISSION = 200
    /**
     * Set to true only by checkAndRequestPermissions or onRequestPermissionsResult.
     */
    private var permissionToRecordAccepted = false

    private val audioRecorder = AudioRecorder(activity)
    private var isRecording = false
    private var isStreaming = false
    private var realTimeRecorder: RealTimeAudioRecorder? = null
    private lateinit var webSocketClient: VocaleWebSocketClient
    private var streamingManager: VocaleStreamingManager? = null

    companion object {
        // The realtime socket's addresses; a host may point them elsewhere before use.
        var realtimeUrl = "wss://rt.example/service/rt-v2"
        var streamingUrl = "ws://10.0.2.2:8000/rt-v2"
    }

    /**
     * On API 33 and above it asks for RECORD_AUDIO with READ_MEDIA_AUDIO, and below that for
     * RECORD_AUDIO with WRITE_EXTERNAL_STORAGE. If both are already granted, the flag becomes true
     * at once with no dialog; otherwise the flag is left unchanged until the result arrives.
     */
    fun checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_AUDIO) ==
                PackageManager.PERMISSION_GRANTED) {
                permissionToRecordAccepted = true
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_MEDIA_AUDIO
                    ),
                    REQUEST_RECORD_AUDIO_PERMISSION
                )
            }
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
                permissionToRecordAccepted = true
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    REQUEST_RECORD_AUDIO_PERMISSION
                )
            }
        }
    }

    /**
     * Only grantResults[0] decides, which is RECORD_AUDIO in both request arrays, so the second
     * permission's result is never read. An empty array, as when the dialog is cancelled, counts
     * as denial and finishes the activity.
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            permissionToRecordAccepted = (grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
            if (!permissionToRecordAccepted) {
                Toast.makeText(activity, "Permission Denied. Exiting.", Toast.LENGTH_SHORT).show()
                activity.finish()
            }
        }
    }
    /**
     * The first call starts a recording and the next call stops and uploads it, so the calls must
     * alternate.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    fun toggleRecording(
        formSchema: String,
        rootView: ViewGroup,
        fieldIdMapper: ((name: String, id: String) -> Int)? = null,
        onResponse: ((Any) -> Unit)? = null

    ) {
        if (!permissionToRecordAccepted) {
            Toast.makeText(activity, "Recording permission not granted.", Toast.LENGTH_SHORT).show()
            return
        }

        if (isRecording) {
            audioRecorder.stopRecording()
            isRecording = false
            Toast.makeText(activity, "Recording Stopped", Toast.LENGTH_SHORT).show()

            // If the recorder reports no output URI, the coroutine below does nothing and no
            // upload happens.
            val uri = audioRecorder.getOutputUri()
            // formSchema is parsed by Gson as a list of FormField here on the calling thread,
            // before any upload starts.
            val event = mapOf(
                "eventId" to "12345",
                "trigger" to mapOf("XPath" to "/html/body", "formId" to formId),
                "pathname" to "/",
                "mt" to mapOf("audioDuration" to 120),
                "forms" to Gson().fromJson<List<FormField>>(formSchema, object : TypeToken<List<FormField>>() {}.type)
            )

            // The upload runs on the IO dispatcher, and the result is switched to Main because
            // FormFiller works on views.
            CoroutineScope(Dispatchers.IO).launch {
                uri?.let {
                    val response = AudioUploadHelper.uploadAudio(
                        activity,
                        it,
                        event,
                        siteId)
                    withContext(Dispatchers.Main) {
                        response?.let {
                            // Notificar a la app host con el JSON completo si lo desea
                            try {
                                // `onResponse` espera un Any; aquí entregamos el RootResponse completo
                                onResponse?.invoke(it)
                            } catch (e: Exception) {
                                Log.e("toggleRecording", "onResponse failed", e)
                            }
                            // Form filling still runs when onResponse throws, since that exception
                            // is caught and logged above. Only the first action's payload schema
                            // is used; a null or empty schema skips filling.
                            val schema = it.actions?.firstOrNull()?.payload?.schema
                            if (!schema.isNullOrEmpty()) {
                                FormFiller.fillFormFromResponseJson(rootView, schema, fieldIdMapper)
                            }
                        }
                    }
                }
            }
        } else {
            // The name has one-second resolution, so two recordings started within the same second
            // get the same file name.
            val timeStamp = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US)
                .format(java.util.Date())
            val fileName = "audiorecord-$timeStamp"

            audioRecorder.startRecording(fileName)
            isRecording = true
            Toast.makeText(activity, "Recording Started", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Builds the URL from realtimeUrl with siteId and formId appended as query parameters without
     * encoding. All three callbacks are empty, and webSocketClient is lateinit, so it is set only
     * once this method runs.
     */
    fun setupWebSocket() {
        val url = "$realtimeUrl?sid=$siteId&pathname=/&formId=$formId"
        webSocketClient = VocaleWebSocketClient(
            url,
            { _: JSONObject -> },
            { },
            { }
        )

        webSocketClient.connect()
    }

    fun toggleSocketRecording(rootView: ViewGroup, formSchema: String) {
        if (!permissionToRecordAccepted) {
            Toast.makeText(activity, "Recording permission not granted.", Toast.LENGTH_SHORT).show()
            return
        }

        // Decided by isStreaming alone, so a file recording can run at the same time.
        if (isStreaming) {
            // The old manager stays referenced after stop and is replaced when streaming starts
            // again.
            streamingManager?.stop()
            isStreaming = false
            Toast.makeText(activity, "Streaming Stopped", Toast.LENGTH_SHORT).show()
        } else {
            // Create the streaming manager with callback
            streamingManager = VocaleStreamingManager(
                activity,
                "$streamingUrl?sid=$siteId&pathname=/&formId=$formId"
            ) { json ->
                // Runs on the socket's thread: toasts and views need the UI thread.
                activity.runOnUiThread {
                    // A message without a type yields an empty string and matches no branch.
                    when (json.optString("type")) {
                        "transcriptEvent" -> {
                            val transcript = json.optJSONObject("payload")?.optString("transcript")
                            if (!transcript.isNullOrEmpty()) {
                                Toast.makeText(activity, "\uD83D\uDDE3\uFE0F $transcript", Toast.LENGTH_SHORT).show()
                            }
                        }
                        "finish", "completionEvent" -> {
                            val payload = json.optJSONObject("payload")
                            // The "completion" array takes priority over "schema"; if the payload
                            // is missing or has neither, nothing is filled.
                            val schema = payload?.optJSONArray("completion") ?: payload?.optJSONArray("schema")

                            if (schema != null) {
                                val schemaList = Gson().fromJson<List<SchemaItem>>(
                                    schema.toString(),
                                    object : TypeToken<List<SchemaItem>>() {}.type
                                )
                                FormFiller.fillFormFromResponseJson(rootView, schemaList)
                            }
                        }
                    }
                }
            }

            // parse schema safely
            val parsedSchema = try {
                // An unparseable formSchema becomes an empty array, so streaming still starts,
                // whereas toggleRecording parses the same input with Gson.
                JSONArray(formSchema)
            } catch (e: Exception) {
                JSONArray()
            }

            // The start message for the stream carries formId, a fixed XPath and text, and the
            // parsed schema.
            val formJson = JSONObject().apply {
                put("formId", formId)
                put("XPath", "/html/body")
                put("innerText", "Formulario enviado desde Android")
                put("schema", parsedSchema)
            }

            // The message callback was attached when the manager was built, so replies arriving
            // right after start are handled.
            streamingManager?.start(formJson)
            isStreaming = true
            Toast.makeText(activity, "Streaming Started", Toast.LENGTH_SHORT).show()
            Toast.makeText(activity, "Streaming Started $siteId AND $formId", Toast.LENGTH_SHORT).show()

        }
    }
}
