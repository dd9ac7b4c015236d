/*
 * Builds a single FormApiService lazily on first use, with Retrofit converting JSON bodies through
 * Gson against a fixed base URL.
 */
package ai.vocale.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private const val BASE_URL = "https://service-host.example/service/"

    val service: FormApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(FormApiService::class.java)
    }
}
