/*
 * Holds an action payload, where SerializedName maps the JSON keys XPath and type.
 */
package ai.vocale.api

import com.google.gson.annotations.SerializedName

data class PayloadItem(
    @SerializedName("XPath")
    val xPath: String?,
    @SerializedName("type")
    val responseType: String?,
    val schema: List<SchemaItem>?
)
