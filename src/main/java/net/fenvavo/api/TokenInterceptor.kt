/*
 * Adds a token header to each request that passes through OkHttp while a token is set;
 * setToken(null) stops adding it.
 */
package net.fenvavo.api

import okhttp3.Interceptor
import okhttp3.Response

class TokenInterceptor: Interceptor {
    private var token: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()
        token?.let { requestBuilder.addHeader("token", it) }
        return chain.proceed(requestBuilder.build())
    }

    fun setToken(token: String?) { this.token = token }
}
