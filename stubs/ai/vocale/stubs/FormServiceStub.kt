/*
 * Stand-in for the form service, which cannot be reached here (the real one recognises speech and
 * fills forms with a language model). It runs in-process on 127.0.0.1 on okhttp's mockwebserver
 * and computes every answer from what it receives:
 * - POST /service/s keeps the decoded forms and pathname with their sid;
 * - POST /service/v "hears" the audio file's bytes as UTF-8 words "field = value; field = value"
 *   and answers a RootResponse filling the fields of the decoded forms that the words name;
 * - the realtime socket (any path ending in rt-v2) reads the client's frames, hears 8-bit audio
 *   samples as characters and answers each sentence (ended by "." or stopRecording) with a
 *   transcriptEvent and a completionEvent.
 * It keeps what it received, so a run can print it and a test can check it.
 */
package ai.vocale.stubs

import java.net.InetAddress
import java.text.Normalizer
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class FormServiceStub {
    /** One POST /service/s: the sid, and the decoded forms and pathname. */
    data class Sync(val sid: String?, val forms: String, val pathname: String)

    /** One POST /service/v: its decoded parts, what was heard and the answer. */
    data class Upload(val sid: String?, val parts: Map<String, String>, val heard: String, val answer: String)

    val syncs = CopyOnWriteArrayList<Sync>()
    val uploads = CopyOnWriteArrayList<Upload>()
    val sockets = CopyOnWriteArrayList<RealtimeSocket>()
    private val server = MockWebServer()

    fun start(): FormServiceStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun url(path: String): String = server.url(path).toString()

    fun socketUrl(path: String): String = url(path).replaceFirst("http", "ws")

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        val sid = request.requestUrl?.queryParameter("sid")
        return when {
            path.endsWith("rt-v2") -> MockResponse().withWebSocketUpgrade(
                RealtimeSocket(request.path ?: "").also { sockets += it }
            )
            request.method == "POST" && path == "/service/s" -> {
                val body = JSONObject(request.body.readUtf8())
                syncs += Sync(sid, decode(body.getString("forms")), decode(body.getString("pathname")))
                MockResponse()
            }
            request.method == "POST" && path == "/service/v" -> {
                val parts = readParts(request)
                val heard = parts["audio"] ?: ""
                val fields = JSONArray()
                val forms = JSONArray(parts["forms"] ?: "[]")
                for (i in 0 until forms.length()) {
                    val schema = forms.getJSONObject(i).optJSONArray("schema") ?: JSONArray()
                    for (j in 0 until schema.length()) fields.put(schema.get(j))
                }
                val action = JSONObject()
                    .put("eventId", parts["eventId"])
                    .put("payload", JSONObject().put("schema", fill(heard, fields)))
                val answer = JSONObject().put("success", true).put("actions", JSONArray().put(action)).toString()
                uploads += Upload(sid, parts, heard, answer)
                MockResponse().setHeader("Content-Type", "application/json").setBody(answer)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** The multipart parts by name, as text; pathname and forms Base64-decoded. */
    private fun readParts(request: RecordedRequest): Map<String, String> {
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val parts = HashMap<String, String>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")
                    ?.groupValues?.get(1) ?: continue
                val text = part.body.readUtf8()
                parts[name] = if (name == "pathname" || name == "forms") decode(text) else text
            }
        }
        return parts
    }

    /** One realtime connection: the request path, the frames received and what it heard. */
    class RealtimeSocket(val path: String) : WebSocketListener() {
        val frames = CopyOnWriteArrayList<ByteArray>()
        val transcripts = CopyOnWriteArrayList<String>()
        @Volatile var schema = JSONArray()
        @Volatile var stopped = false
        @Volatile var closeCode = 0
        private val pending = StringBuilder()

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            frames += bytes.toByteArray()
            val payload = bytes.substring(9)
            when (bytes[0].toInt()) {
                0x02 -> {
                    val json = JSONObject(payload.utf8())
                    when (json.optString("action")) {
                        "reportForm" -> schema = json.getJSONObject("form").optJSONArray("schema") ?: JSONArray()
                        "stopRecording" -> { stopped = true; endSentence(webSocket) }
                    }
                }
                0x01 -> for (sample in payload.toByteArray()) {
                    if (sample.toInt() == 0) continue
                    val character = (sample.toInt() and 0xFF).toChar()
                    if (character == '.') endSentence(webSocket) else pending.append(character)
                }
            }
        }

        private fun endSentence(webSocket: WebSocket) {
            val transcript = pending.toString().trim()
            pending.clear()
            if (transcript.isEmpty()) return
            transcripts += transcript
            webSocket.send(event("transcriptEvent", JSONObject().put("transcript", transcript)))
            webSocket.send(event("completionEvent", JSONObject().put("completion", fill(transcript, schema))))
        }

        private fun event(type: String, payload: JSONObject) =
            JSONObject().put("type", type).put("payload", payload).toString()

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            closeCode = code
            webSocket.close(code, null)
        }
    }

    companion object {
        private fun decode(base64: String) = String(Base64.getDecoder().decode(base64), Charsets.UTF_8)

        private fun simplify(text: String?) = Normalizer.normalize(text ?: "", Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "").trim().lowercase()

        /**
         * One SchemaItem for each "field = value" whose field names a field of [fields] by id or
         * label, typed as FormFiller reads it.
         */
        private fun fill(heard: String, fields: JSONArray): JSONArray {
            val items = JSONArray()
            for (said in heard.split(";")) {
                val name = simplify(said.substringBefore("=", ""))
                val value = said.substringAfter("=", "").trim()
                if (name.isEmpty()) continue
                for (i in 0 until fields.length()) {
                    val field = fields.getJSONObject(i)
                    if (name != simplify(field.optString("id")) && name != simplify(field.optString("label"))) continue
                    val item = JSONObject().put("id", field.opt("id")).put("fieldId", field.opt("fieldId"))
                        .put("label", field.opt("label"))
                    when (field.optString("type")) {
                        "boolean" -> item.put("type", "checkbox").put("value", value.equals("true", true))
                        "select" -> item.put("type", "select").put("value", value)
                        else -> item.put("type", "text").put("value", value)
                    }
                    items.put(item)
                    break
                }
            }
            return items
        }
    }
}
