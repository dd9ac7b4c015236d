/*
 * Serializable pairing of a form identifier with its extracted fields.
 */
package ai.vocale.utils

import kotlinx.serialization.Serializable

@Serializable
data class Schema(
    val formId: String,
    val schema: List<FormField>,
)
