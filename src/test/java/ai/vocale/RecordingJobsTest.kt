/*
 * Checks the record-and-upload path: the activity's permission request and its outcomes, and
 * VocaleAudioManager.toggleRecording. A first call starts recording; a second stops it, uploads
 * the file, and the service's answer fills the form. Microphone.speak sets the words the recorded
 * file carries, which formService reads as "field = value" pairs.
 */
package ai.vocale

import ai.vocale.api.RootResponse
import ai.vocale.example.R
import ai.vocale.example.answerPermissions
import ai.vocale.example.formService
import ai.vocale.example.idleUntil
import ai.vocale.stubs.Microphone
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordingJobsTest {

    @Test
    fun grantedPermissionAllowsRecordingAndDeniedOneFinishes() {
        val granted = launchHost()
        answerPermissions(granted, grant = true)
        granted.requireViewById<View>(R.id.record).performClick()
        assertEquals("Recording Started", ShadowToast.getTextOfLatestToast())

        val permissions = arrayOf("android.permission.RECORD_AUDIO", "android.permission.READ_MEDIA_AUDIO")
        // Both activities share the test's application, so revoking here makes the second host ask
        // again and find no grant.
        shadowOf(granted.application).denyPermissions(*permissions)
        val denied = launchHost()
        assertEquals(permissions.toList(), shadowOf(denied).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(denied, grant = false)
        assertEquals("Permission Denied. Exiting.", ShadowToast.getTextOfLatestToast())
        assertTrue(denied.isFinishing)
    }

    @Test
    fun recordingFillsTheFieldsThatTheWordsName() {
        val host = launchHost()
        val form = host.requireViewById<ViewGroup>(R.id.form)
        // allowedManager grants the permissions and builds a separate manager for SITE and FORM,
        // so the host's own manager plays no part.
        val manager = allowedManager(host)
        val responses = mutableListOf<Any>()
        Microphone.speak("full name = Ada Lovelace; subscribe = true")

        manager.toggleRecording(schemaOf(form), form) { responses += it }
        manager.toggleRecording(schemaOf(form), form) { responses += it }
        assertTrue(idleUntil { responses.isNotEmpty() })

        // Only one answer arrives even though both calls pass a callback. The eventId is whatever
        // the manager sent, since the service echoes it back.
        assertEquals(1, responses.size)
        assertEquals("12345", (responses[0] as RootResponse).actions!![0].eventId)
        assertEquals("Ada Lovelace", form.requireViewById<EditText>(R.id.full_name).text.toString())
        assertTrue(form.requireViewById<CheckBox>(R.id.subscribe).isChecked)
        assertEquals("", form.requireViewById<EditText>(R.id.email).text.toString())
        assertEquals("Basic", form.requireViewById<Spinner>(R.id.plan).selectedItem)

        val upload = formService.uploads.last()
        assertEquals("full name = Ada Lovelace; subscribe = true", upload.heard)
        assertEquals("/", upload.parts["pathname"])
        // The service decodes pathname and forms but stores mt exactly as sent, so mt is compared
        // raw.
        assertEquals("{\"audioDuration\":\"MTIw\"}", upload.parts["mt"])
        val sentForm = JSONArray(upload.parts["forms"]).getJSONObject(0)
        assertEquals(FORM, sentForm.getString("formId"))
        assertEquals(4, sentForm.getJSONArray("schema").length())
        // The recording is also saved to the shared audio collection, and the newest row's
        // relative path is checked.
        host.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!.use {
            assertTrue(it.moveToLast())
            assertEquals("Music/Recordings/", it.getString(0))
        }
    }

    @Test
    fun recordingChangesNothingWithoutPermissionOrWhenNoFieldIsNamed() {
        val refused = launchHost()
        // The baseline is taken before the refused clicks, so the later count check also shows
        // they uploaded nothing.
        val uploads = formService.uploads.size
        refused.requireViewById<View>(R.id.record).performClick()
        assertEquals("Recording permission not granted.", ShadowToast.getTextOfLatestToast())
        refused.requireViewById<View>(R.id.stream).performClick()
        assertEquals("Recording permission not granted.", ShadowToast.getTextOfLatestToast())

        val host = launchHost()
        val form = host.requireViewById<ViewGroup>(R.id.form)
        val manager = allowedManager(host)
        val before = schemaOf(form)
        var answered = false
        Microphone.speak("favourite colour = blue")
        manager.toggleRecording(before, form) { answered = true }
        manager.toggleRecording(before, form) { answered = true }
        assertTrue(idleUntil { answered })

        // Words that name no field still cause an upload and an answer, but the answer fills
        // nothing, so the schema and its values are unchanged.
        assertEquals(uploads + 1, formService.uploads.size)
        assertEquals(before, schemaOf(form))
        assertFalse(form.requireViewById<CheckBox>(R.id.subscribe).isChecked)

        // Stopped at once, before any audio arrives: the recorder's stop fails.
        Microphone.speak("")
        manager.toggleRecording(before, form) { answered = true }
        manager.toggleRecording(before, form) { answered = true }
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Microphone.recorder!!.state)
        // A negative wait: the full 2 seconds pass without a further upload, so idleUntil returns
        // false.
        assertFalse(idleUntil(2_000) { formService.uploads.size > uploads + 1 })
    }
}
