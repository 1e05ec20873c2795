package net.fenvavo.activities

import c.d.a.b.i.d_2

class ReferralActivityFailureListener private constructor() : d_2 {
    companion object {
        val instance = ReferralActivityFailureListener()
    }

    override fun a(exception: Exception) {
        exception.message
    }
}
