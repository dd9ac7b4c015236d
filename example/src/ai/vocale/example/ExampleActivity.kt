/*
 * A host app's screen: a small form that syncs its schema with the form service when created,
 * asks for the microphone, and fills itself by voice from its Record and Stream buttons.
 */
package ai.vocale.example

import ai.vocale.VocaleForms
import ai.vocale.audio.VocaleAudioManager
import ai.vocale.utils.FormUtils
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson

class ExampleActivity : ComponentActivity() {
    private lateinit var audioManager: VocaleAudioManager

    /** The service's last answer to a recording. */
    var lastResponse: Any? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_example)
        val form = requireViewById<ViewGroup>(R.id.form)

        VocaleForms.syncFormSchema(form, lifecycleScope, SITE_ID, FORM_ID)
        audioManager = VocaleForms.createAudioManager(this, lifecycleScope, SITE_ID, FORM_ID)
        audioManager.checkAndRequestPermissions()

        requireViewById<View>(R.id.record).setOnClickListener {
            audioManager.toggleRecording(formSchema(form), form) { response -> lastResponse = response }
        }
        requireViewById<View>(R.id.stream).setOnClickListener {
            audioManager.toggleSocketRecording(form, formSchema(form))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        audioManager.onRequestPermissionsResult(requestCode, grantResults)
    }

    private fun formSchema(form: View) = Gson().toJson(FormUtils.extractFormSchema(form))

    companion object {
        const val SITE_ID = "example-site"
        const val FORM_ID = "signup"
    }
}
