/*
 * Serializable description of one form field, where only id and type are always required.
 */
package ai.vocale.utils

import kotlinx.serialization.Serializable

@Serializable
data class FormField(
    val id: String,        // ← SIEMPRE VIENE
    val fieldId: String?,  // ← PUEDE SER null
    val type: String,
    val label: String?,    // ← PUEDE SER null
    val value: String?,    // ← PUEDE SER null
    val fieldType: String? // ← PUEDE SER null
)
