/*
 * Shared base for the app's screens that gives subclasses toasts, a lazily created loading dialog,
 * keyboard hiding, logout, a Firebase sign-in flag and an invite dynamic link. Every startActivity
 * and finish call made through it plays a horizontal slide transition, so subclasses get the
 * animation without extra code. shareInvite builds the invite link asynchronously and stores it,
 * and subclasses read it back later through getDynamicLink.
 */
package net.fenvavo.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.OnSuccessListener

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink

import net.fenvavo.R
import net.fenvavo.util.OnboardingPrefs
import net.fenvavo.views.LoadingDialog

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    private var loadingDialog: LoadingDialog? = null
    /**
     * Null until a shareInvite build succeeds; a failed build leaves the previous value in place.
     */
    private var dynamicLink: Uri? = null

    private fun slideInFromRight() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left)
    }

    private fun slideInFromLeft() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right)
    }

    fun showToast(messageRes: Int) {
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show()
    }

    protected fun setDynamicLink(uri: Uri?) {
        dynamicLink = uri
    }

    protected fun getDynamicLink() = dynamicLink

    /**
     * Null messages are skipped instead of being shown.
     */
    fun showToastMessage(message: String?) {
        if (message != null) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // Builds a short invite link for the current user and keeps it as the dynamic link
    fun shareInvite() {
        val user = FirebaseAuth.getInstance().currentUser
        // Requires a signed-in user; with none, the !! throws a NullPointerException.
        val uid = user!!.uid
        val link = "https://invite.example/?invitedby=$uid"

        val builder = FirebaseDynamicLinks.getInstance().createDynamicLink()
        builder.setLink(Uri.parse(link))
        builder.setDomainUriPrefix("https://invite.example/")
        builder.setAndroidParameters(
            DynamicLink.AndroidParameters.Builder("com.example.app")
                .build()
        )

        val iosBuilder = DynamicLink.IosParameters.Builder("com.example.iosapp")

        iosBuilder.setAppStoreId("APP_STORE_ID")
        builder.setIosParameters(iosBuilder.build())
        // Only success is handled, and the callback runs after shareInvite has already returned.
        builder.buildShortDynamicLink().addOnSuccessListener(object : OnSuccessListener<ShortDynamicLink> {
            override fun onSuccess(shortDynamicLink: ShortDynamicLink) {
                setDynamicLink(shortDynamicLink.shortLink)
            }
        })
    }

    fun showLoading() {
        // One dialog per activity is created on first use and reused afterwards; dismissLoading
        // does nothing if it was never created.
        if (loadingDialog == null) loadingDialog = LoadingDialog(this)
        loadingDialog?.showLoading()
    }

    fun dismissLoading() {
        loadingDialog?.hideLoading()
    }

    fun logout() {
        OnboardingPrefs.clearUserData(this)
        OnboardingPrefs.clearPreferences(this)
        FirebaseAuth.getInstance().signOut()
        val intent = Intent(this, LoginSelectActivity::class.java)
        // CLEAR_TASK together with NEW_TASK makes the login screen the only activity in a fresh
        // task, so Back cannot return to signed-in screens.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    fun hideKeyboard() {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(
            (currentFocus ?: View(this)).windowToken,
            0
        )
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        // Applies to every launch from a subclass, including logout and UpgradeActivity's plan
        // screens.
        slideInFromRight()
    }

    override fun finish() {
        super.finish()
        slideInFromLeft()
    }

    fun markSignedIn() {
        val user = FirebaseAuth.getInstance().currentUser

        // Writes true under users/<uid>/isSignedIn and has the same signed-in precondition as
        // shareInvite.
        val databaseRef = FirebaseDatabase.getInstance().reference.child("users").child(user!!.uid)
        databaseRef.child("isSignedIn").setValue(true)
    }
}
