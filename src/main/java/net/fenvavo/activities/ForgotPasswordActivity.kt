/*
 * Password reset screen that validates the entered email locally, then asks Firebase Auth to send
 * a reset link. It closes once that request completes. Validation errors appear on the input
 * layout rather than as a toast. The email check lives in the companion object, so it can be
 * called without an instance.
 */
package net.fenvavo.activities

import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import net.fenvavo.R

class ForgotPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        findViewById<MaterialButton>(R.id.btnEmailPassword).setOnClickListener {
            val etEmail: TextInputEditText = findViewById(R.id.etEmail)
            val email = etEmail.text.toString().trim()
            val tilEmail: TextInputLayout = findViewById(R.id.tilEmail)
            // Clearing the error first keeps a stale message from staying after a corrected entry
            // is submitted.
            tilEmail.error = null
            if (email.isEmpty() || !isValidEmail(email)) {
                tilEmail.error = getString(R.string.enter_valid_email)
                return@setOnClickListener
            }

            showLoading()
            FirebaseAuth.getInstance().sendPasswordResetEmail(email).addOnCompleteListener {
                if (it.isSuccessful) {
                    showToast(R.string.password_reset_link_sent_to_email)
                } else {
                    it.exception?.let {
                        showToastMessage(it.message)
                    }
                }
                // Loading is dismissed and the screen finished whether the request succeeded or
                // failed; a failed task with no exception shows no message.
                dismissLoading()
                finish()
            }
        }
    }

    companion object {
        fun isValidEmail(target: CharSequence): Boolean {
            return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

}
