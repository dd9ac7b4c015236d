/*
 * Wraps an OkHttp WebSocket and sends every outgoing message as a binary frame: one type byte, an
 * 8-byte little-endian millisecond timestamp, then the payload. Audio arrives as 16-bit PCM and is
 * reduced to signed 8-bit before framing. Incoming text frames are parsed as JSON and passed to
 * onMessage.
 */
package ai.vocale.audio

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class VocaleWebSocketClient(
    private val url: String,
    private val onMessage: (JSONObject) -> Unit,
    private val onOpen: () -> Unit,
    private val onClose: () -> Unit
) {
    private var webSocket: WebSocket? = null

    fun connect() {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder().url(url).build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                Log.d("WebSocket", "Connected")
                onOpen()
            }

            override fun onMessage(ws: WebSocket, text: String) {
                Log.d("WebSocket", "Received: $text")
                val json = JSONObject(text)
                onMessage(json)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                onClose()
            }

            override fun onFailure(ws: WebSocket, t: Throwable, resp: Response?) {
                Log.e("WebSocket", "Failure: ${t.message}")
                onClose()
            }
        })
    }

    fun sendAudio(data: ByteArray) {
        // Conversion PCM 16-bit → 8-bit signé
        val pcm8bit = convertPcm16ToSigned8Bit(data)
        sendAudioWithHeader(pcm8bit)
    }


    private fun sendAudioWithHeader(audioData: ByteArray) {
        val type: Byte = 0x01
        val timestamp = System.currentTimeMillis()
        // The frame is a 9-byte header plus the payload, so a 320-byte 16-bit chunk shrinks to 160
        // bytes and ships as 169.
        val buffer = ByteBuffer.allocate(Byte.SIZE_BYTES + Long.SIZE_BYTES + audioData.size)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(type)
        buffer.putLong(timestamp)
        buffer.put(audioData)
        // Before connect, webSocket is null and the frame is dropped without error.
        webSocket?.send(ByteString.of(*buffer.array()))
    }

    fun sendJson(payload: JSONObject) {
        // Type 0x02 marks JSON, against 0x01 for audio; toByteArray encodes the text as UTF-8.
        val type: Byte = 0x02
        val timestamp = System.currentTimeMillis()
        val jsonBytes = payload.toString().toByteArray()
        val buffer = ByteBuffer.allocate(Byte.SIZE_BYTES + Long.SIZE_BYTES + jsonBytes.size)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(type)
        buffer.putLong(timestamp)
        buffer.put(jsonBytes)
        webSocket?.send(ByteString.of(*buffer.array()))
    }

    private fun convertPcm16ToSigned8Bit(input: ByteArray): ByteArray {
        // Each pair of input bytes gives one output byte; an odd trailing byte is ignored because
        // size / 2 rounds down.
        val out = ByteArray(input.size / 2)
        for (i in out.indices) {
            // The low byte is masked to unsigned and the high byte keeps its sign, giving a
            // little-endian signed sample: bytes 0x00,0x80 give -32768 and 0xFF,0x7F give 32767.
            val sample = (input[i * 2].toInt() and 0xFF) or (input[i * 2 + 1].toInt() shl 8)
            // Integer division truncates toward zero, so -32768 maps to -128, 32767 to 127, and
            // -255 to 0.
            val signed8 = (sample / 256).coerceIn(-128, 127) // Attention à la division
            out[i] = signed8.toByte()
        }
        return out
    }

    fun disconnect() {
        // Code 1000 is the WebSocket normal-closure status; onClosed, and with it onClose, fires
        // once the close handshake finishes.
        webSocket?.close(1000, "Closing")
    }
}
