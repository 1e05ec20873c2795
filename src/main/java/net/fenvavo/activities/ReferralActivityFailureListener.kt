/*
 * A single shared failure callback for Firebase tasks, reachable only through the companion's
 * instance because the constructor is private.
 */
package net.fenvavo.activities

import com.google.android.gms.tasks.OnFailureListener

class ReferralActivityFailureListener private constructor() : OnFailureListener {
    companion object {
        val instance = ReferralActivityFailureListener()
    }

    override fun onFailure(exception: Exception) {
        exception.message
    }
}
