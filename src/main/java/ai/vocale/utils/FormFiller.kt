/*
 * Pushes values from a list of SchemaItem records into the matching Android views inside a form
 * container. Each item is tied to a view by trying, in order, the optional mapper with fieldId,
 * the mapper with id, a view tag equal to id, and finally a resource id named after id. The first
 * lookup that finds a view wins. Items with no type, or with no view found, are skipped. A found
 * view is written only when its widget class fits the item's lowercased type.
 */
package ai.vocale.utils

import ai.vocale.api.SchemaItem
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import androidx.core.content.res.ResourcesCompat

object FormFiller {

    /**
     * Rellena el form usando exactamente el listado de SchemaItem.
     * - rootView: ViewGroup que contiene el formulario (e.g., LinearLayout, ScrollView, etc).
     * - fullJson: lista de SchemaItem que trae la respuesta JSON; si es null no se hace nada.
     * - fieldIdMapper: función opcional que recibe el label del campo y el `fieldId` (o el `id`)
     *                  y debe devolver el resourceId (p.ej. R.id.editText_email)
     *                  o null si no hay mapeo. Si no encuentra la vista, se usará `findViewWithTag(id)`.
     */
    fun fillFormFromResponseJson(
        rootView: ViewGroup,
        fullJson: List<SchemaItem>?,
        fieldIdMapper: ((label: String, fieldId: String) -> Int?)? = null
    ) {
        // A null list returns at once, and an empty list reaches the loop and changes nothing.
        val schemaItems = fullJson ?: return
        fillFormFromSchemaList(rootView, schemaItems, fieldIdMapper)
    }

    fun fillFormFromSchemaList(
        rootView: ViewGroup,
        schemaItems: List<SchemaItem>,
        fieldIdMapper: ((label: String, fieldId: String) -> Int?)? = null
    ) {
        for (item in schemaItems) {
            Log.i("FORM FILLING", "Item: $item")

            val fieldId: String? = item.fieldId
            val itemId: String? = item.id
            // Items without a type are skipped before any lookup, and lowercasing lets "Text" or
            // "CHECKBOX" match the branches below.
            val type = item.type?.lowercase() ?: continue
            val value = item.value

            // The label passed to the mapper falls back from label to name to placeholder, and is
            // an empty string when all three are null.
            val label = item.label
                ?: item.name
                ?: item.placeholder
                ?: ""


            var targetView: View? = null
            // --- 1) Intentamos con fieldId si hay mapper
            if (fieldId != null && fieldIdMapper != null) {
                // A null resId from the mapper leaves targetView null, so the next lookup runs.
                val resId = fieldIdMapper.invoke(label, fieldId)
                if (resId != null) {
                    targetView = rootView.findViewById<View>(resId)
                }
            }


            // Runs only when the fieldId attempt found nothing, so fieldId takes priority over id
            // with the same mapper.
            if (targetView == null && itemId != null && fieldIdMapper != null) {
                val resId = fieldIdMapper.invoke(label, itemId)
                if (resId != null) {
                    targetView = rootView.findViewById<View>(resId)
                }
            }

            // --- 2) Intentamos con tag
            if (targetView == null && itemId != null) {
                // Needs no mapper and matches a view whose tag equals the id string.
                targetView = rootView.findViewWithTag<View>(itemId)
            }


            // --- 3) Si nada encontrado, intentar con findViewById usando id construido (no recomendado pero práctico)
            if (targetView == null && itemId != null) {
                // intentamos resource id por nombre: R.id.<itemId>
                val resIdByName = rootView.context.resources.getIdentifier(
                    itemId,
                    "id",
                    rootView.context.packageName
                )
                Log.i("FORM FILLING", "getIdentifier($itemId) -> $resIdByName")
                // getIdentifier returns ID_NULL when no id resource has that name.
                if (resIdByName != ResourcesCompat.ID_NULL) {
                    targetView = rootView.findViewById<View>(resIdByName)
                }
            }

            if (targetView == null) {
                // No encontrado: saltar
                continue
            }

            // --- 4) Seteo según tipo
            try {
                // When the type and the widget don't match, such as "text" on a CheckBox, nothing
                // is written.
                when (type) {
                    "text" -> {
                        // Solo si es EditText -> setText
                        when (targetView) {
                            is EditText -> {
                                // A null value clears the field to an empty string.
                                targetView.setText(value?.toString() ?: "")
                            }

                        }
                    }

                    "checkbox" -> {
                        // CheckBox: setChecked(Boolean)
                        when (targetView) {
                            is CheckBox -> {
                                // Only a Boolean true checks the box, while null, strings or any
                                // other value uncheck it.
                                targetView.isChecked = (value as? Boolean) == true
                            }

                        }
                    }

                    "radiobutton" -> {
                        // Si mostramos varios RadioButtons dentro de un group, necesitaríamos el mapper
                        // para saber qué RadioButton hijo es el que corresponde. Aquí lo tratamos como single radio:
                        when (targetView) {
                            is RadioButton -> {
                                // Follows the same rule as the checkbox, so only a Boolean true
                                // checks it.
                                targetView.isChecked = (value as? Boolean) == true
                            }


                        }
                    }

                    "select" -> {
                        when (targetView) {
                            is Spinner -> {
                                // A null or non-String value moves straight on to the next item,
                                // not just out of this branch.
                                val valueString = value as? String ?: continue
                                val adapter = targetView.adapter

                                var indexToSelect = -1
                                for (i in 0 until adapter.count) {
                                    // Compares each adapter item's toString with the value, so the
                                    // first item whose text matches exactly is selected.
                                    if (adapter.getItem(i).toString() == valueString) {
                                        indexToSelect = i
                                        break
                                    }
                                }

                                if (indexToSelect >= 0) {
                                    targetView.setSelection(indexToSelect)
                                } else {
                                    Log.i("FORM FILLING", "No item matches $valueString")
                                }
                            }
                        }
                    }


                    else -> {
                        // Tipo desconocido: no se setea nada
                    }
                }

            } catch (e: Exception) {
                // Log o manejar error (ClassCast, NullPointer, etc.)
                Log.e("FORM FILLING", "Error seteando valor", e)
            }
        }
    }
}
