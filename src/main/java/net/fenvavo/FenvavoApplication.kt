package net.fenvavo

import android.app.Application

import com.google.firebase.auth.FirebaseAuth

import net.fenvavo.api.ApiClient

class FenvavoApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        ApiClient.init()
        // The API server knows the signed-in user by the token header: the user's Firebase ID token, which it verifies
        FirebaseAuth.getInstance().addIdTokenListener { auth ->
            ApiClient.setToken(null)
            // getIdToken(false) reuses the cached token unless it has expired; until it arrives,
            // calls go out without a token.
            auth.currentUser?.getIdToken(false)?.addOnSuccessListener { ApiClient.setToken(it.token) }
        }
    }
}
