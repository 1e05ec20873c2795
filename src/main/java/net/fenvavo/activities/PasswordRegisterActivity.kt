/*
 * Creates an email/password Firebase account for the address in the email extra, which must be
 * present because it is read with !!. If the current user is anonymous, the credential is linked
 * to it and its uid is kept; otherwise a new account is created. On success, registerUser sends
 * the email and uid to the server and opens HomeActivity as a fresh task. Every failure dismisses
 * the loading view and shows a message.
 */
package net.fenvavo.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import net.fenvavo.R
import net.fenvavo.api.ApiClient
import net.fenvavo.api.enqueueWith
import net.fenvavo.api.onFailure
import net.fenvavo.api.onSuccess
import net.fenvavo.models.RegisterRequest

class PasswordRegisterActivity : BaseActivity() {

    companion object {
        /**
         * This is the key of the intent extra, not an address.
         */
        const val email = "email"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_register)

        val emailAddress = intent.getStringExtra(email)!!

        findViewById<MaterialButton>(R.id.btnRegister).setOnClickListener {
            // Only emptiness is checked here. Firebase rejects a weak password itself and reports
            // the reason through the failed task.
            val password = findViewById<AppCompatEditText>(R.id.etPassword).text.toString().trim()
            if (password.isEmpty()) {
                showToast(R.string.enter_valid_password)
                return@setOnClickListener
            }
            hideKeyboard()
            showLoading()
            // An invite link signed in an anonymous user that holds the referrer: it becomes this account
            val auth = FirebaseAuth.getInstance()
            val anonymousUser = auth.currentUser?.takeIf { it.isAnonymous }
            (anonymousUser?.linkWithCredential(EmailAuthProvider.getCredential(emailAddress, password))
                ?: auth.createUserWithEmailAndPassword(emailAddress, password))
                .addOnCompleteListener(this) { task ->
                    val user = FirebaseAuth.getInstance().currentUser
                    if (task.isSuccessful && user != null) {
                        registerUser(user)
                    } else {
                        dismissLoading()
                        showToastMessage(task.exception?.message ?: getString(R.string.authentication_failed))
                    }
                }
        }
    }

    // Registers the new account on the server, then opens Home as the other sign-ups do
    private fun registerUser(user: FirebaseUser) {
        val request = RegisterRequest()
        request.email = user.email
        request.userId = user.uid

        ApiClient.service.registerUser(request).enqueueWith {
            onSuccess { response ->
                dismissLoading()
                // A 2xx reply without success true keeps the user on this screen, showing the
                // server's message or a generic one.
                if (response.isSuccessful && response.body()?.success == true) {
                    val intent = Intent(this@PasswordRegisterActivity, HomeActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    finish()
                } else {
                    showToastMessage(response.body()?.message ?: getString(R.string.error_message))
                }
            }
            onFailure { exception ->
                dismissLoading()
                showToastMessage(exception.message)
            }
        }
    }
}
