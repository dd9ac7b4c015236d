/*
 * Builds a flat list of FormField entries from an Android view tree and keeps a caller informed as
 * it changes. extractFormSchema walks the tree depth-first and turns each EditText, CheckBox,
 * RadioButton or Spinner into one entry. Each entry's label comes from resolveLabel and its id
 * from the caller or from labelToId. startMonitoring emits the schema once, then rescans the whole
 * tree on every global layout pass and on every input event wired by attachListeners.
 */
package ai.vocale.utils

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import java.text.Normalizer
import java.util.Locale

object FormUtils {

    // Text of the nearest preceding TextView sibling that has an id.
    private fun View.findLabelSibling(): String? {
        val parentView = parent ?: return null
        if (parentView !is ViewGroup) return null
        val index = parentView.indexOfChild(this)
        // Walks backwards so the closest preceding labeled TextView wins; a first child, or a view
        // the parent does not contain (index -1), finds nothing.
        for (i in index - 1 downTo 0) {
            val sibling = parentView.getChildAt(i)
            if (sibling is TextView && sibling.id != View.NO_ID) {
                return sibling.text?.toString()
            }
        }
        return null
    }

    /**
     * Each callback rebuilds the full schema with no debouncing, so one typed character costs a
     * full traversal. Input listeners reach only views present at this call, though the layout
     * listener still reports fields added later. Neither listener is ever removed.
     */
    fun startMonitoring(rootView: View, onSchemaChanged: (List<FormField>) -> Unit) {
        onSchemaChanged(extractFormSchema(rootView))

        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            onSchemaChanged(extractFormSchema(rootView))
        }

        attachInputListeners(rootView) {
            onSchemaChanged(extractFormSchema(rootView))
        }
    }

    fun extractFormSchema(
        rootView: View,
        getLabel: ((View) -> String?)? = null,
        getFieldId: ((View) -> String?)? = null,
        preferFieldIdAsId: Boolean = true
    ): List<FormField> {
        val formFields = mutableListOf<FormField>()
        traverseViews(rootView, formFields, getLabel, getFieldId, preferFieldIdAsId)
        // Keep only the last field for each id.
        return formFields.groupBy { it.id }.mapValues { it.value.last() }.values.toList()
    }

    private fun attachInputListeners(rootView: View, onInputChanged: () -> Unit) {
        attachListeners(rootView, onInputChanged)
    }

    private fun resolveLabel(view: View, getLabel: ((View) -> String?)?): String {
        getLabel?.invoke(view)?.let { return it }
        view.tag?.let { return it.toString() }
        // An EditText with no hint skips its own typed text, which is its value, not its label,
        // and falls through to the sibling lookup, as Spinner does. getResourceEntryName throws
        // for a view without a resource id, and runCatching turns that into null.
        return (view.parent as? TextInputLayout)?.hint?.toString()
            ?: (view as? EditText)?.hint?.toString()
            ?: (view as? TextView)?.takeUnless { it is EditText }?.text?.toString()
            ?: view.findLabelSibling()
            ?: runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()
            ?: "Unknown"
    }

    /**
     * Removes accents after NFD decomposition, lowercases, joins whitespace with underscores and
     * drops other symbols, so "  Café Name! " becomes "cafe_name". A label without letters or
     * digits gives an empty id.
     */
    private fun labelToId(label: String): String = Normalizer.normalize(label, Normalizer.Form.NFD)
        .replace("\\p{Mn}+".toRegex(), "")
        .trim()
        .lowercase(Locale.US)
        .replace("\\s+".toRegex(), "_")
        .replace("[^a-z0-9_]+".toRegex(), "")
        .replace("_+".toRegex(), "_")
        .trim('_')

    private fun traverseViews(
        view: View,
        formFields: MutableList<FormField>,
        getLabel: ((View) -> String?)?,
        getFieldId: ((View) -> String?)?,
        preferFieldIdAsId: Boolean
    ) {
        val label = resolveLabel(view, getLabel)
        val idFromLabel = labelToId(label)
        val consumerFieldId = getFieldId?.invoke(view)
        // The stored id is consumerFieldId when preferFieldIdAsId is set and it is not blank;
        // otherwise it is the label-derived id.
        val effectiveId = if (preferFieldIdAsId && !consumerFieldId.isNullOrBlank()) consumerFieldId else idFromLabel

        // Spinner is itself a ViewGroup, so it must be matched before the ViewGroup branch, or its
        // item views would be scanned instead. Views matching no branch, such as plain TextViews,
        // add nothing.
        when (view) {
            is EditText -> {
                formFields.add(
                    FormField(
                        effectiveId,
                        consumerFieldId,
                        "text",
                        label,
                        view.text.toString(),
                        "text"
                    )
                )
            }
            is CheckBox -> {
                formFields.add(
                    FormField(
                        effectiveId,
                        consumerFieldId,
                        "boolean",
                        label,
                        view.isChecked.toString(),
                        "boolean"
                    )
                )
            }
            is RadioButton -> {
                formFields.add(
                    FormField(
                        effectiveId,
                        consumerFieldId,
                        "boolean",
                        label,
                        view.isChecked.toString(),
                        "boolean"
                    )
                )
            }
            is Spinner -> {
                formFields.add(
                    FormField(
                        effectiveId,
                        consumerFieldId,
                        "select",
                        label,
                        view.selectedItem?.toString() ?: "",
                        "select"
                    )
                )
            }
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    traverseViews(view.getChildAt(i), formFields, getLabel, getFieldId, preferFieldIdAsId)
                }
            }
        }
    }

    /**
     * Mirrors the type dispatch in traverseViews, so exactly the views that yield fields get
     * listeners. Checked-change and item-selected listeners replace any set earlier, while
     * TextWatchers pile up if this runs twice.
     */
    private fun attachListeners(view: View, onInputChanged: () -> Unit) {
        when (view) {
            is EditText -> {
                view.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) { onInputChanged() }
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })
            }
            is CheckBox -> {
                view.setOnCheckedChangeListener { _, _ -> onInputChanged() }
            }
            is RadioButton -> {
                view.setOnCheckedChangeListener { _, _ -> onInputChanged() }
            }
            is Spinner -> {
                view.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) { onInputChanged() }
                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
            }
            is ViewGroup -> {
                for (i in 0 until view.childCount) {
                    attachListeners(view.getChildAt(i), onInputChanged)
                }
            }
        }
    }
}
