/*
 * Builds the shared ApiService whose HTTP client sends every request through one TokenInterceptor,
 * so a token set with setToken is attached to later calls.
 */
package net.fenvavo.api

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private lateinit var tokenHttpInterceptor: TokenInterceptor

    lateinit var service: ApiService

    fun setToken(token: String?) = tokenHttpInterceptor.setToken(token)

    /**
     * Must run before setToken or service is read, because both lateinit fields are assigned only
     * here. Running it again replaces the interceptor and drops any token set earlier.
     */
    fun init() {
        tokenHttpInterceptor = TokenInterceptor()
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(tokenHttpInterceptor)
        val client = builder.build()

        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("api_base_url", "https://www.clipstudio.example/api/"))
                .client(client)
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        service = retrofit.create(ApiService::class.java)
    }
}
