/*
 * Describes a tagged form with widget settings, speech guide and schema ids.
 */
package ai.vocale.api

import com.google.gson.annotations.SerializedName

data class TagItem(
    @SerializedName("XPath")
    val xPath: String?,
    val formId: String?,
    val enabled: Boolean?,
    val widgetPosition: String?,
    val widgetStyle: String?,
    val speechGuide: String?,
    val allowSpeechGuide: Boolean?,
    val schema: List<TagSchema>? // Используем TagSchema
)
