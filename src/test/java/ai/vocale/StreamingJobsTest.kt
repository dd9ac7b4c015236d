/*
 * Checks streaming over the realtime socket: toggleSocketRecording, setupWebSocket, and the frames
 * VocaleWebSocketClient sends. Every frame is one type byte, an 8-byte little-endian time, then
 * the payload. Type 0x02 carries JSON actions such as reportForm and stopRecording, and type 0x01
 * carries audio. The service answers each sentence with a transcript and a completion that fills
 * the form.
 */
package ai.vocale

import ai.vocale.audio.VocaleWebSocketClient
import ai.vocale.example.R
import ai.vocale.example.formService
import ai.vocale.example.idleUntil
import ai.vocale.stubs.FormServiceStub
import ai.vocale.stubs.Microphone
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StreamingJobsTest {

    /**
     * The service appends a socket for each accepted upgrade, so index [after] is the first one
     * opened since the caller counted, or null if none opened within the wait.
     */
    private fun newSocket(after: Int): FormServiceStub.RealtimeSocket? {
        idleUntil { formService.sockets.size > after }
        return formService.sockets.getOrNull(after)
    }

    /**
     * Skips the 9-byte header (type plus time) and parses the rest as UTF-8 JSON.
     */
    private fun json(frame: ByteArray) = JSONObject(String(frame, 9, frame.size - 9))

    @Test
    fun streamingFillsTheFieldsThatTheWordsName() {
        val host = launchHost()
        val form = host.requireViewById<ViewGroup>(R.id.form)
        val manager = allowedManager(host)
        val sockets = formService.sockets.size
        Microphone.speak("full name = Grace Hopper; plan = Pro.")

        manager.toggleSocketRecording(form, schemaOf(form))
        val socket = newSocket(sockets)!!
        // The period ends the sentence on the service side, so the answer comes while streaming
        // continues, and the toast text carries no period.
        assertTrue(idleUntil { form.requireViewById<EditText>(R.id.full_name).text.toString() == "Grace Hopper" })
        assertEquals("Pro", form.requireViewById<Spinner>(R.id.plan).selectedItem)
        assertTrue(ShadowToast.showedToast("\uD83D\uDDE3\uFE0F full name = Grace Hopper; plan = Pro"))
        // Streaming uses /rt-v2, unlike setupWebSocket's /service/rt-v2 below.
        assertTrue(socket.path.startsWith("/rt-v2?sid=$SITE&pathname=/&formId=$FORM"))

        manager.toggleSocketRecording(form, schemaOf(form))
        // 1000 is the normal closure code; stopped shows the stopRecording frame arrived before
        // the close.
        assertTrue(idleUntil { socket.closeCode == 1000 })
        assertTrue(socket.stopped)
    }

    @Test
    fun setupWebSocketConnectsWithSiteAndForm() {
        val manager = allowedManager(launchHost())
        val sockets = formService.sockets.size
        manager.setupWebSocket()
        assertEquals("/service/rt-v2?sid=$SITE&pathname=/&formId=$FORM", newSocket(sockets)?.path)
    }

    @Test
    fun framesCarryTypeTimeAndPayload() {
        val host = launchHost()
        val form = host.requireViewById<ViewGroup>(R.id.form)
        val manager = allowedManager(host)
        Microphone.speak("")
        var sockets = formService.sockets.size
        manager.toggleSocketRecording(form, schemaOf(form))
        var socket = newSocket(sockets)!!
        assertTrue(idleUntil { socket.frames.count { it[0].toInt() == 0x01 } > 2 })
        manager.toggleSocketRecording(form, schemaOf(form))
        assertTrue(idleUntil { socket.closeCode != 0 })
        val report = json(socket.frames.first())
        assertEquals(0x02, socket.frames.first()[0].toInt())
        assertEquals(FORM, report.getJSONObject("form").getString("formId"))
        assertEquals(4, report.getJSONObject("form").getJSONArray("schema").length())
        // 169 is 9 header bytes plus 160 audio bytes, which matches a 320-byte chunk of 16-bit
        // samples reduced to 8 bits each.
        assertTrue(socket.frames.filter { it[0].toInt() == 0x01 }.all { it.size == 169 })
        assertEquals("stopRecording", json(socket.frames.last()).getString("action"))

        // A form schema that is not JSON still reports the form, with an empty schema.
        sockets = formService.sockets.size
        manager.toggleSocketRecording(form, "not json")
        socket = newSocket(sockets)!!
        assertTrue(idleUntil { socket.frames.isNotEmpty() })
        manager.toggleSocketRecording(form, "not json")
        assertEquals(0, json(socket.frames.first()).getJSONObject("form").getJSONArray("schema").length())

        // 16-bit samples reach the service as 8-bit ones: -32768, 32767 and -255, then an odd byte.
        sockets = formService.sockets.size
        var open = false
        // The test waits on the third callback, which sets open, before sending.
        val client = VocaleWebSocketClient(formService.socketUrl("/rt-v2"), {}, { open = true }, {})
        client.connect()
        assertTrue(idleUntil { open })
        socket = newSocket(sockets)!!
        val before = System.currentTimeMillis()
        client.sendAudio(byteArrayOf(0x00, 0x80.toByte(), 0xFF.toByte(), 0x7F, 0x01, 0xFF.toByte(), 0x05))
        assertTrue(idleUntil { socket.frames.isNotEmpty() })
        val frame = ByteBuffer.wrap(socket.frames[0]).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(0x01.toByte(), frame.get())
        assertTrue(frame.getLong() in before..System.currentTimeMillis())
        // These values match dividing each little-endian sample by 256 and truncating toward zero:
        // 0x8000 (-32768) gives -128, 0x7FFF gives 127, and 0xFF01 (-255) gives 0. The unpaired
        // 0x05 is dropped.
        assertArrayEquals(byteArrayOf(-128, 127, 0), ByteArray(frame.remaining()).also { frame.get(it) })
        client.disconnect()
    }
}
