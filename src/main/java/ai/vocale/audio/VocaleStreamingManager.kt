/*
 * Ties a VocaleWebSocketClient to a RealTimeAudioRecorder. start opens the socket; once it is
 * open, it reports the current form and streams each recorded chunk as audio. stop sends a stop
 * action, halts recording and closes. start must run first, because wsClient is only assigned
 * there.
 */
package ai.vocale.audio

import android.content.Context
import org.json.JSONObject

class VocaleStreamingManager(
    private val context: Context,
    private val webSocketUrl: String,
    private val onJsonMessage: (JSONObject) -> Unit
) {
    private lateinit var wsClient: VocaleWebSocketClient
    private var recorder: RealTimeAudioRecorder? = null

    fun start(currentForm: JSONObject?) {
        wsClient = VocaleWebSocketClient(
            url = webSocketUrl,
            onMessage = onJsonMessage,
            onOpen = {
                currentForm?.let {
                    // This is sent before the recorder is created, so the form reaches the server
                    // ahead of any audio frame; it is skipped when currentForm is null.
                    wsClient.sendJson(JSONObject().apply {
                        put("action", "reportForm")
                        put("form", it)
                    })
                }
                recorder = RealTimeAudioRecorder(context) { pcmChunk ->
                    wsClient.sendAudio(pcmChunk)
                }
                recorder?.startRecording()
            },
            onClose = {
                recorder?.stopRecording()
            }
        )
        wsClient.connect()
    }

    fun stop() {
        wsClient.sendJson(JSONObject().apply { put("action", "stopRecording") })
        recorder?.stopRecording()
        wsClient.disconnect()
    }

    fun sendJsonMessage(json: JSONObject) {
        wsClient.sendJson(json)
    }
}
