/*
 * Creates a new ApiService for each call, pointed at a base URL from a string resource. It has no
 * token interceptor, so its requests carry no token header.
 */
package net.fenvavo.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import net.fenvavo.R

class RetrofitServiceFactory(private val baseUrlRes: Int = R.string.insta_base_url) {

    fun createService(context: Context): ApiService {
        // A system property named after the resource's entry name overrides the resource text, and
        // callbacks are posted to the main looper.
        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty(context.resources.getResourceEntryName(baseUrlRes), context.getString(baseUrlRes)))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()

        return retrofit.create(ApiService::class.java)
    }
}
