/*
 * Builds a single FormApiService lazily on first use, with Retrofit converting JSON bodies through
 * Gson against baseUrl, which a host may point elsewhere before first use.
 */
package ai.vocale.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    var baseUrl = "https://service-host.example/service/"

    val service: FormApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(FormApiService::class.java)
    }
}
