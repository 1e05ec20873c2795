/*
 * Registration step that collects an email address, checks it locally and passes it to the
 * password step as an intent extra. The sign-in link instead opens the social sign-in screen and
 * closes this one.
 */
package net.fenvavo.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.button.MaterialButton
import net.fenvavo.R

class EmailRegisterActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_register)

        findViewById<MaterialButton>(R.id.btnNext).setOnClickListener {
            val email = findViewById<AppCompatEditText>(R.id.etEmail).text.toString().trim()
            // The isEmpty check repeats one inside isValidEmail. The text is trimmed first, so an
            // input of only spaces also shows the toast.
            if (email.isEmpty() || !isValidEmail(email)) {
                showToast(R.string.enter_valid_email)
            } else {
                val intent = Intent(this, PasswordRegisterActivity::class.java)
                intent.putExtra(PasswordRegisterActivity.email, email)
                startActivity(intent)
            }
        }

        findViewById<AppCompatTextView>(R.id.tvSignIn).setOnClickListener {
            val intent = Intent(this, SocialSignInActivity::class.java)
            startActivity(intent)
            // Finishing removes this screen, so pressing back from sign-in does not return here.
            finish()
        }
    }

    private fun isValidEmail(target: CharSequence): Boolean {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }
}
