/*
 * Signs a user in with email and password through Firebase Authentication and sends only users
 * with a verified email address on to HomeActivity. onStart runs the same check for a user who is
 * already signed in. An anonymous user instead has stored onboarding data cleared and is signed
 * out. proceedToHome records the signed-in state before starting HomeActivity in a fresh task.
 */
package net.fenvavo.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import net.fenvavo.R
import net.fenvavo.util.OnboardingPrefs

class SignInActivity : BaseActivity(), View.OnClickListener {

    private lateinit var firebaseAuth: FirebaseAuth

    /**
     * True only for a non-empty string that matches the platform email pattern.
     */
    private fun isValidEmail(email: CharSequence): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun proceedToHome() {
        markSignedIn()
        Intent(this, HomeActivity::class.java).apply {
            // New task plus clear task removes this and any earlier activities, so Back from
            // HomeActivity does not return to sign-in.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK.or(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }.also { startActivity(it) }
        finish()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvForgotPassword -> {
                Intent(this, ForgotPasswordActivity::class.java)
                    .also { startActivity(it) }
            }

            // Both fields are trimmed before the checks. The email is checked first, so an invalid
            // email together with an empty password shows only the email message.
            R.id.btnLogin -> {
                val username = findViewById<AppCompatEditText>(R.id.etEmail)
                    .text.toString().trim()
                val password = findViewById<AppCompatEditText>(R.id.etPassword)
                    .text.toString().trim()
                when {
                    username.isEmpty() || !isValidEmail(username) -> {
                        showToast(R.string.enter_valid_email)
                    }

                    password.isEmpty() -> {
                        showToast(R.string.enter_valid_password)
                    }

                    else -> {
                        showLoading()
                        // The loading indicator is dismissed when the call completes, on success
                        // or failure alike.
                        firebaseAuth.signInWithEmailAndPassword(username, password)
                            .addOnCompleteListener {
                                dismissLoading()
                                if (it.isSuccessful) {
                                    // as on start: an unverified email address is not let in
                                    if (firebaseAuth.currentUser?.isEmailVerified == true) proceedToHome()
                                    else showToast(R.string.email_address_not_verified)
                                } else {
                                    // A failed sign-in shows the exception's message, or nothing
                                    // when there is no exception.
                                    it.exception?.let { exception -> showToastMessage(exception.message) }
                                }
                            }
                    }
                }
            }

            R.id.tvSignUp -> {
                Intent(this, SocialSignUpActivity::class.java)
                    .also { startActivity(it) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        firebaseAuth = FirebaseAuth.getInstance()
        findViewById<AppCompatTextView>(R.id.tvForgotPassword).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btnLogin).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvSignUp).setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        // With no current user nothing happens and the form stays on screen.
        firebaseAuth.currentUser?.also { firebaseUser ->
            if (firebaseUser.isEmailVerified) {
                markSignedIn()
                proceedToHome()
            } else if (firebaseUser.isAnonymous) {
                // For an anonymous session, stored user data and preferences are cleared before
                // signing out.
                OnboardingPrefs.clearUserData(this)
                OnboardingPrefs.clearPreferences(this)
                FirebaseAuth.getInstance().signOut()
            } else {
                showToast(R.string.email_address_not_verified)
            }
        }
    }
}
