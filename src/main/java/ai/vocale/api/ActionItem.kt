/*
 * Holds one action returned by the service, with its event id and payload.
 */
package ai.vocale.api

data class ActionItem(
    val type: String?,
    val eventId: String?,
    val payload: PayloadItem?
)
