/*
 * Checks the form side of the library. FormUtils turns a view tree into FormFields,
 * VocaleForms.syncFormSchema encodes that list and posts it to formService, startMonitoring
 * reports changes, and FormFiller writes an answer back into views. Tests that need a window or
 * lifecycle use launchHost; the others inflate the example layout without a parent.
 */
package ai.vocale

import ai.vocale.api.SchemaItem
import ai.vocale.example.R
import ai.vocale.example.formService
import ai.vocale.example.idleUntil
import ai.vocale.utils.FormField
import ai.vocale.utils.FormFiller
import ai.vocale.utils.FormUtils
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FormJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun exampleForm() =
        LayoutInflater.from(context).inflate(R.layout.activity_example, null) as ViewGroup

    @Test
    fun syncFormSchemaReturnsTheSchemaAndPostsItToTheService() {
        val host = launchHost()
        val form = host.requireViewById<ViewGroup>(R.id.form)
        // The return value is the forms JSON array in Base64 without line wraps. Both callbacks
        // return null for every view except email, so only that field gets a custom label and id.
        val encoded = VocaleForms.syncFormSchema(form, host.lifecycleScope, "SITE", "FORM",
            getLabel = { if (it.id == R.id.email) "E-mail address" else null },
            getFieldId = { if (it.id == R.id.email) "mail" else null })!!

        val forms = String(Base64.decode(encoded, Base64.NO_WRAP))
        val sent = JSONArray(forms).getJSONObject(0)
        assertEquals("FORM", sent.getString("formId"))
        // Index 1 is email because fields keep layout order. By default the id callback's value
        // replaces the derived id; compare preferFieldIdAsId = false below, where it goes to
        // fieldId.
        val email = sent.getJSONArray("schema").getJSONObject(1)
        assertEquals("mail" to "E-mail address", email.getString("id") to email.getString("label"))

        // The post is asynchronous, and launchHost's own activity syncs under its own site id, so
        // both the wait and the lookup filter on "SITE". The service stores forms and pathname
        // already decoded.
        assertTrue(idleUntil { formService.syncs.any { it.sid == "SITE" } })
        val received = formService.syncs.last { it.sid == "SITE" }
        assertEquals(forms, received.forms)
        assertEquals("/", received.pathname)
    }

    @Test
    fun extractFormSchemaDescribesEachField() {
        val fields = FormUtils.extractFormSchema(exampleForm())
        // The EditTexts start empty and read as text, the CheckBox reads as boolean "false", and
        // the Spinner reads as select with its first item, "Basic", as its value.
        assertEquals(
            listOf(
                FormField("full_name", null, "text", "Full name", "", "text"),
                FormField("email", null, "text", "Email", "", "text"),
                FormField("subscribe", null, "boolean", "Subscribe", "false", "boolean"),
                FormField("plan", null, "select", "Plan", "Basic", "select")
            ),
            fields
        )
    }

    @Test
    fun labelsAndIdsFollowTheirOrderOfPrecedence() {
        val root = LinearLayout(context)
        val fromCallback = EditText(context).apply { tag = "Tag"; hint = "Hint" }
        val radio = RadioButton(context).apply { text = "Radio"; isChecked = true }
        listOf(
            fromCallback,
            EditText(context).apply { tag = "Tagged"; hint = "Hint" },
            EditText(context).apply { hint = "  Café Name! "; setText("typed") },
            CheckBox(context).apply { text = "Own text" },
            radio,
            EditText(context).apply { id = R.id.full_name; setText("Ada") },
            TextView(context).apply { id = R.id.plan_label; text = "Plan" },
            TextView(context).apply { text = "Not a label: no id" },
            Spinner(context),
            EditText(context).apply { hint = "Own text"; setText("last") },
            LinearLayout(context).apply { addView(Spinner(context).apply { id = R.id.email }) }
        ).forEach(root::addView)

        val fields = FormUtils.extractFormSchema(root,
            getLabel = { if (it === fromCallback) "From callback" else null },
            getFieldId = { if (it === radio) "custom" else null },
            preferFieldIdAsId = false)

        // A callback label beats a tag, and a tag beats a hint. A hint is kept verbatim as the
        // label while the id is derived from it: "  Café Name! " gives "cafe_name". A CheckBox or
        // RadioButton uses its own text. An EditText with only a resource id uses that name for
        // both. The first Spinner takes "Plan" from the earlier TextView that has an id, skipping
        // the one without. The nested Spinner is still found but gets no label from that TextView.
        assertEquals(
            listOf("from_callback" to "From callback", "tagged" to "Tagged", "cafe_name" to "  Café Name! ",
                "own_text" to "Own text", "radio" to "Radio", "full_name" to "full_name", "plan" to "Plan", "email" to "email"),
            fields.map { it.id to it.label })
        // Eleven views give eight fields. The later EditText whose hint also derives "own_text"
        // replaces the CheckBox at index 3, keeping that position but bringing its own type and
        // value.
        assertEquals(FormField("own_text", null, "text", "Own text", "last", "text"), fields[3])
        // With preferFieldIdAsId = false, the callback's "custom" goes to fieldId and the derived
        // id stays; a checked radio reads "true".
        assertEquals(FormField("radio", "custom", "boolean", "Radio", "true", "boolean"), fields[4])
    }

    @Test
    fun startMonitoringReportsAtOnceThenOnEachChange() {
        val form = launchHost().requireViewById<ViewGroup>(R.id.form)
        val reports = mutableListOf<List<FormField>>()
        FormUtils.startMonitoring(form) { reports += it }
        assertEquals(1, reports.size)

        form.requireViewById<EditText>(R.id.full_name).setText("Ada")
        assertEquals("Ada", reports.last()[0].value)
        form.requireViewById<CheckBox>(R.id.subscribe).isChecked = true
        assertEquals("true", reports.last()[2].value)

        var count = reports.size
        form.requireViewById<Spinner>(R.id.plan).setSelection(1)
        // A Spinner selection and a layout pass report only once the main looper runs, unlike the
        // synchronous text and checkbox reports above.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(reports.size > count)
        assertEquals("Pro", reports.last()[3].value)

        count = reports.size
        form.requestLayout()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(reports.size > count)
    }

    @Test
    fun fillReachesViewsThroughMapperThenTagThenResourceName() {
        val form = exampleForm()
        val nickname = EditText(context).apply { tag = "nickname" }
        form.addView(nickname)
        val mapper = { _: String, id: String ->
            when (id) { "mail-field" -> R.id.email; "plan-choice" -> R.id.plan; else -> null }
        }

        // The mapper gets the item's fieldId, or its id when fieldId is null. "mail-field" sends
        // the first item to email despite its full_name id, so the mapper outranks the resource
        // name. "TEXT" matches regardless of case, and nickname is reached through its tag.
        FormFiller.fillFormFromResponseJson(form, listOf(
            SchemaItem("full_name", "mail-field", "TEXT", "ada@lovelace.org"),
            SchemaItem("full_name", null, "text", "Ada Lovelace"),
            SchemaItem("nickname", null, "text", "Countess"),
            SchemaItem("subscribe", null, "checkbox", true),
            SchemaItem("plan-choice", null, "select", "Pro")
        ), mapper)

        assertEquals("ada@lovelace.org", form.requireViewById<EditText>(R.id.email).text.toString())
        assertEquals("Ada Lovelace", form.requireViewById<EditText>(R.id.full_name).text.toString())
        assertEquals("Countess", nickname.text.toString())
        assertTrue(form.requireViewById<CheckBox>(R.id.subscribe).isChecked)
        assertEquals("Pro", form.requireViewById<Spinner>(R.id.plan).selectedItem)

        // A null value clears a text field to an empty string.
        FormFiller.fillFormFromResponseJson(form, listOf(SchemaItem("full_name", null, "text", null)))
        assertEquals("", form.requireViewById<EditText>(R.id.full_name).text.toString())
    }

    @Test
    fun fillChangesNothingForWhatDoesNotFit() {
        val form = exampleForm()
        val name = form.requireViewById<EditText>(R.id.full_name).apply { setText("Ada") }
        val subscribe = form.requireViewById<CheckBox>(R.id.subscribe).apply { isChecked = true }
        val plan = form.requireViewById<Spinner>(R.id.plan).apply { setSelection(1) }

        // Each item misses for one reason: a null or unknown type, a type that does not fit the
        // view, an id naming no view, or a select value that is not among the Spinner's items.
        FormFiller.fillFormFromResponseJson(form, null)
        FormFiller.fillFormFromResponseJson(form, listOf(
            SchemaItem("full_name", null, null, "no type"),
            SchemaItem("full_name", null, "date", "unknown type"),
            SchemaItem("full_name", null, "checkbox", true),
            SchemaItem("subscribe", null, "text", "not a text field"),
            SchemaItem("unknown_field", null, "text", "nowhere"),
            SchemaItem("plan", null, "select", "Gold")
        ))
        assertEquals("Ada", name.text.toString())
        assertTrue(subscribe.isChecked)
        assertEquals("Pro", plan.selectedItem)

        // A checkbox value given as the string "true" rather than a Boolean leaves the box
        // unchecked.
        FormFiller.fillFormFromResponseJson(form, listOf(SchemaItem("subscribe", null, "checkbox", "true")))
        assertFalse(subscribe.isChecked)
    }
}
