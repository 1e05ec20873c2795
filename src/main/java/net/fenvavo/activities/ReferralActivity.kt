package net.fenvavo.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import c.d.a.b.i.e_2
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import net.fenvavo.R
import net.fenvavo.ViewIds

class ReferralActivity : BaseActivity() {

    private fun saveReferredBy(referredBy: String?) {
        if (referredBy != null) {
            val firebaseAuth = FirebaseAuth.getInstance()
            val task = firebaseAuth.c()
            task.a(e_2<com.google.firebase.auth.d_2> {
                val user = FirebaseAuth.getInstance().a()
                val database = FirebaseDatabase.getInstance()
                val usersRef = database.a().a("users").a(user?.d()!!)

                // Cast to Any so the value setter is chosen rather than the child lookup
                usersRef.a("referredBy").a(referredBy as Any)
                usersRef.a("isSignedIn").a(false)
                com.google.firebase.j.d_2.b().a(intent)
                    .a(this, e_2<com.google.firebase.j.e_2> { pendingDynamicLinkData ->
                        val deepLink = pendingDynamicLinkData?.a()
                        val mAuth = FirebaseAuth.getInstance()
                        if (mAuth.a() == null && deepLink != null && deepLink.getBooleanQueryParameter("invitedby", false)) {
                            dismissLoading()
                        }
                    })
            })
            task.a(ReferralActivityFailureListener.instance)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referal)

        showLoading()
        com.google.firebase.j.d_2.b().a(intent)
            .a(this, e_2<com.google.firebase.j.e_2> { pendingDynamicLinkData ->
                val deepLink = pendingDynamicLinkData?.a()
                val mAuth = FirebaseAuth.getInstance()
                if (mAuth.a() == null && deepLink != null && deepLink.getBooleanQueryParameter("invitedby", false)) {
                    val referredBy = deepLink.getQueryParameter("invitedby")
                    saveReferredBy(referredBy)
                }
                dismissLoading()
            })

        findViewById<AppCompatTextView>(ViewIds.tvSignIn).setOnClickListener {
            startActivity(Intent(this, SocialSignInActivity::class.java))
            finish()
        }

        findViewById<AppCompatTextView>(ViewIds.tvSignUp).setOnClickListener {
            startActivity(Intent(this, EmailRegisterActivity::class.java))
            finish()
        }
    }
}
