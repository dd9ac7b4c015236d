/*
 * Uploads a recorded audio file together with its form and event data as one multipart request,
 * and returns the parsed server response. The audio at the content URI is first copied into a
 * cache file. Every other event field then becomes a text or JSON part, with pathname, forms and
 * the audio duration Base64-encoded. Any exception is logged and turns into a null result.
 */
package ai.vocale.audio

import ai.vocale.api.ApiClient
import ai.vocale.api.RootResponse
import ai.vocale.utils.FormField
import ai.vocale.utils.Schema
import android.app.Activity
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.annotation.RequiresApi
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object AudioUploadHelper {

    /**
     * Expects event to hold eventId and pathname as strings, forms as a list of FormField and mt
     * as a map; if forms is missing or not a list, the cast throws and the method returns null.
     */
    @RequiresApi(Build.VERSION_CODES.FROYO)
    suspend fun uploadAudio(context: Activity, fileUri: Uri, event: Map<String, Any>, siteId: String): RootResponse? {
        var responseBody: RootResponse? = null
        try {
            // 1. Get the file input stream from the URI
            val inputStream: InputStream? = context.contentResolver.openInputStream(fileUri)
            // Ensure the InputStream is not null
            if (inputStream == null) throw IOException("Failed to open InputStream for $fileUri")

            // The file name is fixed, so each call overwrites the copy left by the previous one.
            val tempFile = File(context.cacheDir, "temp_audio_file.webm")

            // 2. Write the InputStream to the temp file
            inputStream.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            }

            // 3. Create a RequestBody to attach the file data
            val requestFile: RequestBody = tempFile
                .asRequestBody("audio/webm".toMediaTypeOrNull())

            // The server always gets the file under part name audio with the same file name,
            // whatever the source URI was called.
            val audioPart: MultipartBody.Part = MultipartBody.Part.createFormData(
                "audio", "recording.webm", requestFile
            )

            // Transform the top-level parameters into RequestBody objects
            val eventIdRequestBody: RequestBody? = (event["eventId"] as? String)
                ?.toRequestBody("text/plain".toMediaTypeOrNull())


            // Base64 encode `pathname` and send as plain text
            val pathnameString = event["pathname"] as? String ?: "/"
            val base64Pathname = Base64.encodeToString(pathnameString.toByteArray(), Base64.NO_WRAP)
            val pathnameRequestBody = base64Pathname.toRequestBody("text/plain".toMediaTypeOrNull())

            // Base64 encode `forms` and send as JSON
            val forms = event["forms"] as List<FormField>
            // The fields are wrapped under the trigger's formId, the one syncFormSchema uses.
            val formsObject = listOf(
                Schema((event["trigger"] as? Map<*, *>)?.get("formId") as? String ?: "my-custom-form-android", forms)
            )
            val schemaJson = Gson().toJson(formsObject)
            val schemaBase64 = Base64.encodeToString(
                schemaJson.toByteArray(),
                Base64.NO_WRAP
            )

            // Create RequestBody with the content type JSON
            val formsRequestBody =
                schemaBase64.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())


            // Base64 encode metadata (mt) and send as JSON
            val metadata = event["mt"] as? Map<String, Any>
            // Only audioDuration is kept from mt, and other metadata keys are dropped. For
            // example, 12.5 becomes the string 12.5, then its Base64 form, then the JSON object
            // under audioDuration; a missing value becomes 0.
            val audioDuration = metadata?.get("audioDuration")?.toString() ?: "0"
            val base64AudioDuration = Base64.encodeToString(audioDuration.toByteArray(), Base64.NO_WRAP) // Base64 encode it

            val encodedMetadataMap = mapOf("audioDuration" to base64AudioDuration)  // Replace `audioDuration` with Base64 encoded one
            val metadataJson = Gson().toJson(encodedMetadataMap)  // Convert the map to JSON
            val metadataRequestBody = metadataJson.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())


            // 4. Execute the request
            val response = ApiClient.service.uploadRecording(
                siteId,
                audioPart,
                eventIdRequestBody,
                pathnameRequestBody,
                formsRequestBody,
                metadataRequestBody
            )
            Log.i("API Response", "PRE BODY(): $response")
            // body() is null for a non-successful status, so an error response also yields null
            // without reaching the catch block.
            responseBody = response.body()
            Log.i("API Response", "Success: $responseBody")


        } catch (e: Exception) {
            Log.e("AudioUploadHelper", "Error uploading audio: ${e.message}")

        }
        return responseBody

    }
}
