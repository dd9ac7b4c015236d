/*
 * Plays the phone and the user for ExampleActivity under Robolectric: starts the stand-in form
 * service and points the library at it, launches the activity, grants the microphone, speaks into
 * the stand-in microphone and presses Record twice, then Stream twice, printing what the service
 * received, heard and answered, and the form's values afterwards.
 */
package ai.vocale.example

import ai.vocale.api.ApiClient
import ai.vocale.audio.VocaleAudioManager
import ai.vocale.stubs.FormServiceStub
import ai.vocale.stubs.Microphone
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.system.exitProcess

/** The stand-in service, started once, with the library's addresses pointed at it. */
val formService: FormServiceStub by lazy {
    FormServiceStub().start().also {
        ApiClient.baseUrl = it.url("/service/")
        VocaleAudioManager.realtimeUrl = it.socketUrl("/service/rt-v2")
        VocaleAudioManager.streamingUrl = it.socketUrl("/rt-v2")
    }
}

/** Runs the main looper until [done] holds or [millis] pass; tells whether it holds. */
fun idleUntil(millis: Long = 10_000, done: () -> Boolean): Boolean {
    // Each pass drains the main looper so that results posted from network or recorder threads are
    // delivered, then tests [done], then the clock, then sleeps 10 ms so those threads can
    // progress. Because [done] is checked before the deadline, a condition that turns true on the
    // last pass still returns true.
    val end = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(10)
    }
}

/** Answers the activity's last permission request as the user would. */
fun answerPermissions(activity: Activity, grant: Boolean) {
    // Granting updates the shadow application, so later permission checks pass. A denial only
    // reports PERMISSION_DENIED and revokes nothing already granted. One answer is repeated for
    // each requested permission and handed straight to the activity, which forwards it to its
    // audio manager.
    val request = shadowOf(activity).lastRequestedPermission
    if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
}

@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    @Test
    fun run() {
        // Touched before the activity is built, so the schema sync and audio manager in onCreate
        // already see the service's addresses.
        val service = formService
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // The sync runs on lifecycleScope and arrives asynchronously; if it misses the timeout,
        // lastOrNull prints nothing.
        idleUntil { service.syncs.isNotEmpty() }
        service.syncs.lastOrNull()?.let {
            println("The service received the form (sid ${it.sid}, pathname ${it.pathname}):\n  ${it.forms}")
        }

        println("\nThe app asks for ${shadowOf(activity).lastRequestedPermission.requestedPermissions.joinToString()}; the user grants them.")
        answerPermissions(activity, grant = true)

        Microphone.speak("full name = Ada Lovelace; email = ada@lovelace.org; subscribe = true; plan = Pro")
        println("\n[Record] The user presses Record, says \"${Microphone.words}\" and presses Record again.")
        // The first click starts a recording; the second stops it, uploads the file and passes the
        // answer to the callback that sets lastResponse.
        activity.requireViewById<View>(R.id.record).performClick()
        activity.requireViewById<View>(R.id.record).performClick()
        if (idleUntil { activity.lastResponse != null }) {
            val upload = service.uploads.last()
            println("The service heard: ${upload.heard}\nIt answered: ${upload.answer}")
        } else {
            println("No answer reached the app.")
        }
        printForm(activity)

        // The trailing period ends a sentence for the realtime socket, so the answer arrives while
        // streaming is still on. The Record words needed none because the whole file is heard at
        // once.
        Microphone.speak("full name = Charles Babbage; subscribe = false; plan = Basic.")
        println("\n[Stream] The user presses Stream, says \"${Microphone.words}\" and presses Stream again.")
        activity.requireViewById<View>(R.id.stream).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("\uD83D\uDDE3") == true }
        println("Toast shown: ${ShadowToast.getTextOfLatestToast()}")
        idleUntil { activity.requireViewById<EditText>(R.id.full_name).text.toString() == "Charles Babbage" }
        activity.requireViewById<View>(R.id.stream).performClick()
        // closeCode stays 0 until the service receives the client's close, so this waits for the
        // stop to go through.
        idleUntil { service.sockets.lastOrNull()?.closeCode != 0 }
        service.sockets.lastOrNull()?.let {
            println("The service heard: ${it.transcripts.joinToString(" / ")}; the stop reached it: ${it.stopped}")
        }
        printForm(activity)
    }

    private fun printForm(activity: Activity) {
        val fullName = activity.requireViewById<EditText>(R.id.full_name).text
        val email = activity.requireViewById<EditText>(R.id.email).text
        val subscribe = activity.requireViewById<CheckBox>(R.id.subscribe).isChecked
        val plan = activity.requireViewById<Spinner>(R.id.plan).selectedItem
        println("The form now: full name \"$fullName\", email \"$email\", subscribe $subscribe, plan $plan")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(ExampleRunner::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
