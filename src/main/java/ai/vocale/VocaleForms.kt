/*
 * Turns a view hierarchy into a form schema and posts it to the service, and builds audio managers
 * bound to a site and form. syncFormSchema extracts fields via FormUtils, wraps them with formId,
 * serializes that to JSON, Base64-encodes it and launches FormRepository.sendSchema with a Base64
 * root pathname.
 */
package ai.vocale

import ai.vocale.audio.VocaleAudioManager
import ai.vocale.repository.FormRepository
import ai.vocale.utils.FormUtils
import ai.vocale.utils.Schema
import android.app.Activity
import android.util.Base64
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import com.google.gson.Gson
import kotlinx.coroutines.launch

object VocaleForms {
    fun syncFormSchema(
        view: View,
        lifecycleScope: LifecycleCoroutineScope,
        siteId: String,
        formId: String,
        getLabel: ((View) -> String?)? = null,
        getFieldId: ((View) -> String?)? = null
    ): String? {
        val schema = FormUtils.extractFormSchema(view, getLabel, getFieldId)
        val schemaJson = Gson().toJson(listOf(Schema(formId, schema)))
        // NO_WRAP keeps the encoded result on one line.
        val encodedSchema = Base64.encodeToString(schemaJson.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        val payload = mapOf(
            "forms" to encodedSchema,
            "pathname" to Base64.encodeToString("/".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        )

        lifecycleScope.launch {
            FormRepository.sendSchema(siteId, payload)
        }
        // Returned at once, before the launched send has necessarily finished.
        return encodedSchema
    }

    fun createAudioManager(activity: Activity, lifecycleScope: LifecycleCoroutineScope, siteId: String, formId: String): VocaleAudioManager {
        return VocaleAudioManager(activity, lifecycleScope, siteId, formId)
    }
}
