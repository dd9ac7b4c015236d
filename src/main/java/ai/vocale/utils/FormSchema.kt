/*
 * Serializable pairing of a page pathname with its forms schema.
 */
package ai.vocale.utils

import kotlinx.serialization.Serializable

@Serializable
data class FormSchema (
    val pathname: String,
    val forms: Schema
)
