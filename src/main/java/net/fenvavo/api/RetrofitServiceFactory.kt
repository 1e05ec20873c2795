package net.fenvavo.api

import android.content.Context
import i.s
import i.x.a.a_2
import net.fenvavo.R

class RetrofitServiceFactory(private val baseUrlRes: Int = R.string.insta_base_url) {

    fun createService(context: Context): ApiService {
        val retrofit = s.b_2()
                .a(context.getString(baseUrlRes))
                .a(a_2.a())
                .a()

        return retrofit.a(ApiService::class.java)
    }
}
