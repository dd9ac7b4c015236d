/*
 * Posts a site's form schema through the API service on the IO dispatcher and prints whether it
 * worked.
 */
package ai.vocale.repository

import ai.vocale.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FormRepository {

    suspend fun sendSchema(siteId: String, schema: Map<String, String>) {
        withContext(Dispatchers.IO) {
            try {
                ApiClient.service.sendFormSchema(siteId, schema)
                println("Form schema sent successfully!")
            } catch (e: Exception) {
                println("Error sending form schema: ${e.message}")
            }
        }
    }
}
