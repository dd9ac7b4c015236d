package ai.vocale

import ai.vocale.audio.VocaleAudioManager
import ai.vocale.example.ExampleActivity
import ai.vocale.example.formService
import ai.vocale.utils.FormUtils
import android.Manifest
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val SITE = "site-1"
const val FORM = "form-1"

/** The example activity as host app, after the stand-in service is started and set. */
fun launchHost(): ExampleActivity {
    formService
    return Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
}

/** An audio manager of the host's, created once the microphone permission is granted. */
fun allowedManager(host: ExampleActivity): VocaleAudioManager {
    shadowOf(host.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO)
    return VocaleForms.createAudioManager(host, host.lifecycleScope, SITE, FORM).apply { checkAndRequestPermissions() }
}

fun schemaOf(form: View): String = Gson().toJson(FormUtils.extractFormSchema(form))
