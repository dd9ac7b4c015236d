/*
 * Carries one form field's identifiers, type and untyped value; label, name and placeholder
 * default to null.
 */
package ai.vocale.api

data class SchemaItem(
    val id: String?,
    val fieldId: String?,
    val type: String?,
    val value: Any?,        // Значение поля
    val label: String? = null,   // Лейбл, если он есть
    val name: String? = null,    // Название поля (если есть)
    val placeholder: String? = null // Плейсхолдер (если есть)
)
