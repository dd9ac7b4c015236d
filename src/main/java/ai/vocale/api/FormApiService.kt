/*
 * Declares Retrofit endpoints for posting a form schema and uploading a recording, both passing
 * the site id as the sid query.
 */
package ai.vocale.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface FormApiService {
    @POST("/service/s")
    suspend fun sendFormSchema(
        @Query("sid") siteId: String,
        @Body schema: Map<String, String>
    ) {
        // Runs on Dispatchers.IO and catches any exception, printing success or the error message
        // instead of throwing, so the caller gets no failure signal.
        withContext(Dispatchers.IO) {
            try {
                ApiClient.service.sendFormSchema(siteId, schema)
                println("Form schema sent successfully!")
            } catch (e: Exception) {
                println("Error sending form schema: ${e.message}")
            }
        }
    }

    /**
     * Multipart upload, where the eventId and forms parts may be null.
     */
    @Multipart
    @POST("/service/v")
    suspend fun uploadRecording(
        @Query("sid") siteId: String,
        @Part audio: MultipartBody.Part,
        @Part("eventId") eventId: RequestBody?,
        @Part("pathname") pathname: RequestBody,
        @Part("forms") forms: RequestBody?,
        @Part("mt") metadata: RequestBody
    ): Response<RootResponse>
}
