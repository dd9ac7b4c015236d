/*
 * Holds only a schema entry id, possibly null, referenced from TagItem.schema.
 */
package ai.vocale.api

data class TagSchema(
    val id: String?
)
