/*
 * Drives the sign-in screens as Robolectric activities against Firebase auth, the Firebase
 * database and the API server, and asserts on toasts, field errors and the activities each click
 * starts. Small extension helpers type into fields, click views and pop the next started intent,
 * so each opened() check consumes one launch, in the order the clicks made them. account() creates
 * a random email account and signs it out again, so a test starts signed out with known
 * credentials; the password it sets is the one the sign-in test later types.
 */
package net.fenvavo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import net.fenvavo.activities.EmailRegisterActivity
import net.fenvavo.api.ApiClient
import net.fenvavo.activities.ForgotPasswordActivity
import net.fenvavo.activities.HomeActivity
import net.fenvavo.activities.LoginSelectActivity
import net.fenvavo.activities.PasswordRegisterActivity
import net.fenvavo.activities.SignInActivity
import net.fenvavo.activities.SocialSignInActivity
import net.fenvavo.activities.SocialSignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** The start screen, email sign-in, password reset, email registration. */
class SignInTest : AppTest() {
    /**
     * setup() takes the activity through create, start, resume and visible, so every view and
     * click listener is ready; the optional intent carries extras from an earlier screen.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Robolectric removes the intent it returns from the queue of started activities, so two calls
     * read two different launches; null means nothing further was started.
     */
    private fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity
    /**
     * Compares class names, so a missing launch fails as null against the expected name instead of
     * throwing.
     */
    private fun Activity.opened(type: Class<*>) = assertEquals(type.name, next()?.component?.className)
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * The expected text is resolved through the activity's own resources, so it matches the toast
     * in whatever locale the strings are loaded.
     */
    private fun Activity.assertToast(res: Int) = assertEquals(getString(res), toast())

    /** A new email account, signed out again. */
    private fun account(): Pair<String, String> {
        // A random address keeps each call from colliding with accounts made earlier in the run.
        val email = "user-${UUID.randomUUID()}@example.com"
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        // Read straight after the create call, so the new user must already be signed in by this
        // point; otherwise !! throws.
        val uid = FirebaseAuth.getInstance().uid!!
        // Signing out leaves the app signed out, with a known email and the password secret1.
        FirebaseAuth.getInstance().signOut()
        return email to uid
    }

    @Test
    fun `start fades the feature lines in one after another and opens sign in and sign up`() {
        // A launcher intent, as the home screen would send it, naming the start activity
        // explicitly.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("net.fenvavo", LoginSelectActivity::class.java.name)
        // Only create() runs here, so no fade-in frames have run yet and the initial visibilities
        // can be checked.
        val controller = Robolectric.buildActivity(LoginSelectActivity::class.java, launcher).create()
        val activity = controller.get()
        val lines = listOf(R.id.tvHostVideo, R.id.tvRecordDualScreen, R.id.tvDrawOnScreen, R.id.tvShare)
            .map { activity.findViewById<View>(it) }
        // Only the first line is animating after create; the other three stay invisible until the
        // line before them finishes.
        assertTrue(lines[0].animation is AlphaAnimation)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE), lines.map { it.visibility })
        controller.start().resume().visible() // the frames run: each line's fade-in ends by starting the next one
        assertEquals(List(4) { View.VISIBLE }, lines.map { it.visibility })

        // Each opened() pops the intent that the click just before it started, so the two launches
        // are checked in order.
        activity.click(R.id.tvSignIn)
        activity.opened(SocialSignInActivity::class.java)
        activity.click(R.id.tvSignUp)
        activity.opened(SocialSignUpActivity::class.java)
    }

    @Test
    fun `email sign in checks the fields, refuses a wrong password and marks the user signed in`() {
        // The uid is kept so the user's signed-in flag can be read from the database at the end.
        val (email, uid) = account()
        val activity = start(SignInActivity::class.java)
        // Each opened() consumes the launch it checks, so the later assertNull checks only see
        // what the login button starts.
        activity.click(R.id.tvForgotPassword)
        activity.opened(ForgotPasswordActivity::class.java)
        activity.click(R.id.tvSignUp)
        activity.opened(SocialSignUpActivity::class.java)

        // Validation runs in order: a bad email is refused before the password is looked at, and
        // an empty password is refused next.
        activity.type(R.id.etEmail, "not-an-email")
        activity.click(R.id.btnLogin)
        activity.assertToast(R.string.enter_valid_email)
        activity.type(R.id.etEmail, email)
        activity.click(R.id.btnLogin)
        activity.assertToast(R.string.enter_valid_password)
        activity.type(R.id.etPassword, "wrong1")
        activity.click(R.id.btnLogin)
        // This message comes from the auth call itself, not from the app's strings, and no screen
        // opens.
        assertEquals("The password is invalid or the user does not have a password.", toast())
        assertNull(activity.next())

        // The right password signs in, yet an unverified email keeps the user here, with the same
        // toast the screen shows on start.
        activity.type(R.id.etPassword, "secret1")
        activity.click(R.id.btnLogin)
        activity.assertToast(R.string.email_address_not_verified) // as on start
        assertNull(activity.next())
        // the user opens the verification link
        FirebaseUser::class.java.getDeclaredField("emailVerified").apply { isAccessible = true }.setBoolean(FirebaseAuth.getInstance().currentUser, true)
        // With the user's emailVerified field forced to true by reflection, the same click now
        // opens home and finishes this screen.
        activity.click(R.id.btnLogin)
        activity.opened(HomeActivity::class.java)
        assertTrue(activity.isFinishing)
        var signedIn: Boolean? = null
        // The assertion right after adding the listener relies on it firing with the stored value
        // before this call returns; a missing value leaves signedIn null and fails.
        FirebaseDatabase.getInstance().reference.child("users/$uid/isSignedIn").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { signedIn = snapshot.getValue(Boolean::class.java) }
            override fun onCancelled(error: DatabaseError) {}
        })
        assertEquals(true, signedIn)
    }

    @Test
    fun `sign in on start sends a verified user home, signs an anonymous one out and tells an unverified one`() {
        val auth = FirebaseAuth.getInstance()
        // A custom token for a user the test expects to be verified: the screen sends that user
        // home as soon as it starts.
        auth.signInWithCustomToken("verified-${UUID.randomUUID()}")
        start(SignInActivity::class.java).opened(HomeActivity::class.java)

        // An anonymous user is signed out on start, and no screen opens.
        auth.signInAnonymously()
        assertNull(start(SignInActivity::class.java).next())
        assertNull(auth.currentUser)

        // The user from signIn() is unverified, so the screen shows the toast on start and stays.
        signIn()
        val activity = start(SignInActivity::class.java)
        activity.assertToast(R.string.email_address_not_verified)
        assertNull(activity.next())
    }

    @Test
    fun `the server knows the user by the ID token the app sends, not by the user id`() {
        val user = signIn()
        // With the app's own token the subscription call succeeds; after setToken replaces it with
        // the bare uid, the same call reports no success.
        assertTrue(ApiClient.service.getSubscription().execute().body()!!.success)
        ApiClient.setToken(user.uid)
        assertFalse(ApiClient.service.getSubscription().execute().body()!!.success)
    }

    @Test
    fun `forgot password checks the email and sends the link to a known one only`() {
        val (email, _) = account()
        var activity = start(ForgotPasswordActivity::class.java)
        activity.type(R.id.etEmail, "not-an-email")
        activity.click(R.id.btnEmailPassword)
        // A bad address shows as the error of the TextInputLayout, not as a toast.
        assertEquals(activity.getString(R.string.enter_valid_email), activity.findViewById<TextInputLayout>(R.id.tilEmail).error)

        activity.type(R.id.etEmail, "nobody-${UUID.randomUUID()}@example.com")
        activity.click(R.id.btnEmailPassword)
        // An unknown address passes the format check, and the auth call's own error is toasted.
        assertTrue(toast()!!.startsWith("There is no user record"))

        // A fresh screen for the known address gets the sent-link toast and closes.
        activity = start(ForgotPasswordActivity::class.java)
        activity.type(R.id.etEmail, email)
        activity.click(R.id.btnEmailPassword)
        activity.assertToast(R.string.password_reset_link_sent_to_email)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `email registration creates the account, registers it on the server and opens home`() {
        val signUp = start(SocialSignUpActivity::class.java)
        // The intent started by the register link is passed on, so EmailRegisterActivity starts
        // exactly as the sign-up screen starts it.
        signUp.click(R.id.tvRegister)
        val register = start(EmailRegisterActivity::class.java, signUp.next())
        register.type(R.id.etEmail, "not-an-email")
        register.click(R.id.btnNext)
        register.assertToast(R.string.enter_valid_email)
        assertNull(register.next())

        val email = "new-${UUID.randomUUID()}@example.com"
        register.type(R.id.etEmail, email)
        register.click(R.id.btnNext)
        // The intent for the password screen is kept so that screen can be started twice: once to
        // register, and once with the same email after signing out.
        val passwordIntent = register.next()!!
        var activity = start(PasswordRegisterActivity::class.java, passwordIntent)
        activity.type(R.id.etPassword, "secret1")
        activity.click(R.id.btnRegister)
        var home: Intent? = null
        // Registration finishes asynchronously, so the next launch is polled; it is saved inside
        // the lambda because next() consumes it.
        waitFor { activity.next()?.also { home = it } != null }
        assertEquals(HomeActivity::class.java.name, home!!.component!!.className)
        val uid = FirebaseAuth.getInstance().uid!!
        // The server's user map is read under the server's lock; the email it stored for the new
        // uid must be the one typed.
        assertEquals(email, synchronized(server) { server.users[uid]?.email })

        FirebaseAuth.getInstance().signOut()
        // The same email again with another password: the auth call refuses it as already in use,
        // and no screen opens.
        activity = start(PasswordRegisterActivity::class.java, passwordIntent)
        activity.type(R.id.etPassword, "secret2")
        activity.click(R.id.btnRegister)
        assertEquals("The email address is already in use by another account.", toast())
        assertNull(activity.next())
    }
}
