/*
 * Handles an incoming dynamic link that may carry an invitedby query parameter. onCreate shows a
 * loading state and resolves the link. When no user is signed in and the parameter is present, it
 * hands the inviter value to saveReferredBy. Loading is dismissed on both success and failure.
 * saveReferredBy signs in anonymously and records the referrer under that anonymous user's node.
 * The sign-in and sign-up buttons start the next screen and finish this one.
 */
package net.fenvavo.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import net.fenvavo.R

class ReferralActivity : BaseActivity() {

    /**
     * A null referrer is ignored entirely, so no anonymous account is created.
     */
    private fun saveReferredBy(referredBy: String?) {
        if (referredBy != null) {
            val firebaseAuth = FirebaseAuth.getInstance()
            val task = firebaseAuth.signInAnonymously()
            task.addOnSuccessListener(OnSuccessListener<AuthResult> {
                val user = FirebaseAuth.getInstance().currentUser
                val database = FirebaseDatabase.getInstance()
                // Writes go to users/<uid> of the anonymous account just signed in, tying the
                // referrer to that uid.
                val usersRef = database.reference.child("users").child(user?.uid!!)

                // Cast to Any so the value setter is chosen rather than the child lookup
                usersRef.child("referredBy").setValue(referredBy as Any)
                usersRef.child("isSignedIn").setValue(false)
                FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                    .addOnSuccessListener(this, OnSuccessListener<PendingDynamicLinkData> { pendingDynamicLinkData ->
                        val deepLink = pendingDynamicLinkData?.link
                        val mAuth = FirebaseAuth.getInstance()
                        if (mAuth.currentUser == null && deepLink != null && deepLink.getBooleanQueryParameter("invitedby", false)) {
                            dismissLoading()
                        }
                    })
            })
            task.addOnFailureListener(ReferralActivityFailureListener.instance)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referal)

        showLoading()
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
            .addOnSuccessListener(this, OnSuccessListener<PendingDynamicLinkData> { pendingDynamicLinkData ->
                val deepLink = pendingDynamicLinkData?.link
                val mAuth = FirebaseAuth.getInstance()
                // getBooleanQueryParameter yields false when invitedby is absent. A link ending in
                // ?invitedby=abc passes, and abc becomes referredBy, while a link without the
                // parameter skips saving.
                if (mAuth.currentUser == null && deepLink != null && deepLink.getBooleanQueryParameter("invitedby", false)) {
                    val referredBy = deepLink.getQueryParameter("invitedby")
                    saveReferredBy(referredBy)
                }
                dismissLoading()
            })
            .addOnFailureListener { exception ->
                dismissLoading()
                showToastMessage(exception.message)
            }

        findViewById<AppCompatTextView>(R.id.tvSignIn).setOnClickListener {
            startActivity(Intent(this, SocialSignInActivity::class.java))
            // finish removes this screen, so going back from the next screen does not return here.
            finish()
        }

        findViewById<AppCompatTextView>(R.id.tvSignUp).setOnClickListener {
            startActivity(Intent(this, EmailRegisterActivity::class.java))
            finish()
        }
    }
}
