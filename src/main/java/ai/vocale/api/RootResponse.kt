package ai.vocale.api

// Root response model to match the JSON structure
data class RootResponse(
    val actions: List<ActionItem>?,
    val success: Boolean?,
    val tag: List<TagItem>?
)
