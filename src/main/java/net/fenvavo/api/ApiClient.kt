package net.fenvavo.api

import f.x
import i.s
import i.x.a.a_2

object ApiClient {
    private lateinit var tokenHttpInterceptor: TokenInterceptor

    lateinit var service: ApiService

    fun setToken(token: String) = tokenHttpInterceptor.setToken(token)

    fun init() {
        tokenHttpInterceptor = TokenInterceptor()
        val builder = x.b_2()
        builder.a(tokenHttpInterceptor)
        val client = builder.a()

        val retrofit = s.b_2()
                .a("https://www.clipstudio.example/api/")
                .a(client)
                .a(a_2.a())
                .a()

        service = retrofit.a(ApiService::class.java)
    }
}
