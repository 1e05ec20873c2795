package net.fenvavo.api

import f.c0
import f.u

class TokenInterceptor: u {
    private var token: String? = null

    override fun a(chain: u.a_2): c0 {
        val requestBuilder = chain.z().f()
        if (token != null) requestBuilder.a("token", token!!)
        return chain.a(requestBuilder.a())
    }

    fun setToken(token: String?) { this.token = token }
}
