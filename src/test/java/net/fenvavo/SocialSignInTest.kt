/*
 * Runs Facebook, Google and Instagram sign-in on both the social sign-in and the sign-up screen,
 * looping over the two in each test so both pass the same checks. Provider logins are answered
 * through Robolectric: answer() clicks a provider view and feeds a result intent back to the
 * activity it started for result. Instagram instead goes through a WebView in a dialog; its
 * page-finished callback is invoked with a redirect URL carrying a code that the server issued. A
 * new user is expected to reach HomeActivity, which is polled with waitFor because registration
 * finishes asynchronously, and each pass signs out so the next one starts signed out.
 */
package net.fenvavo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.google.firebase.auth.FirebaseAuth
import net.fenvavo.activities.BaseActivity
import net.fenvavo.activities.HomeActivity
import net.fenvavo.activities.SocialSignInActivity
import net.fenvavo.activities.SocialSignUpActivity
import net.fenvavo.api.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import javax.imageio.ImageIO

/** Facebook, Google and Instagram sign-in/up through their stand-ins and the API server. */
class SocialSignInTest : AppTest() {
    /**
     * Every test repeats its checks on both screens, using the same provider view ids on each.
     */
    private val screens = listOf<Class<out BaseActivity>>(SocialSignInActivity::class.java, SocialSignUpActivity::class.java)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Pops the next started intent, so a poll that sees another activity first loses that launch;
     * true only when the launch is HomeActivity.
     */
    private fun Activity.home(): Boolean = shadowOf(this).nextStartedActivity?.component?.className == HomeActivity::class.java.name
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Clicks the provider's view and answers the login activity it starts with [data]. */
    private fun Activity.answer(view: Int, resultCode: Int, data: Intent) {
        // The click has to start an activity for result; if none was started, reading its intent
        // fails before any answer is delivered.
        click(view)
        val started = shadowOf(this).nextStartedActivityForResult
        // The activity receives the result as if the provider's login activity had returned it,
        // with the given code and data.
        shadowOf(this).receiveResult(started.intent, resultCode, data)
    }

    /**
     * The extras of a Google login result: the email and, optionally, a photo URL given as a file
     * Uri.
     */
    private fun google(email: String, photo: File? = null) =
        Intent().putExtra("email", email).apply { if (photo != null) putExtra("photoUrl", Uri.fromFile(photo).toString()) }

    @Test
    fun `google sign up registers the new user, stores the profile picture and opens home, a returning user goes straight home`() {
        // An 8 by 8 PNG in a temporary file serves as the profile picture in every pass.
        val photo = File.createTempFile("photo", ".png").apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) }
        for (screen in screens) {
            val email = "g-${UUID.randomUUID()}@example.com"
            // A new random email in each pass makes this a first sign-up, which registers the user
            // with the server.
            val activity = Robolectric.buildActivity(screen).setup().get()
            activity.answer(R.id.tvGoogle, Activity.RESULT_OK, google(email, photo))
            waitFor { activity.home() }
            val uid = FirebaseAuth.getInstance().uid!!
            assertTrue(synchronized(server) { uid in server.users })
            // The picture is expected as a non-empty file under the folder named by the s3_folder
            // property, at a path keyed by the user's uid.
            val stored = File(System.getProperty("s3_folder"), "s3.clipstudio.example/users/$uid/profile.jpg")
            assertTrue(stored.length() > 0)

            FirebaseAuth.getInstance().signOut()
            val again = Robolectric.buildActivity(screen).setup().get()
            // Signing in again with the same email and no photo gives the same uid.
            again.answer(R.id.tvGoogle, Activity.RESULT_OK, google(email))
            assertTrue(again.home()) // no server call in between
            assertEquals(uid, FirebaseAuth.getInstance().uid)
            FirebaseAuth.getInstance().signOut()

            val noPhoto = Robolectric.buildActivity(screen).setup().get() // a picture that fails to load: home without it
            // Appending .gone points at a file that does not exist, so the picture cannot load.
            noPhoto.answer(R.id.tvGoogle, Activity.RESULT_OK, google("n-${UUID.randomUUID()}@example.com", File(photo.path + ".gone")))
            waitFor { noPhoto.home() }
            FirebaseAuth.getInstance().signOut()
        }
    }

    @Test
    fun `facebook sign in registers a new user and opens home, its errors show their messages`() {
        for (screen in screens) {
            // Clears the toasts of the previous pass so that toast() reads only this pass.
            ShadowToast.reset()
            val activity = Robolectric.buildActivity(screen).setup().get()
            // A result that reports OK but carries an error extra shows that message, and nobody
            // is signed in.
            activity.answer(R.id.tvFacebook, Activity.RESULT_OK, Intent().putExtra("error", "Login failed"))
            assertEquals("Login failed", toast())
            activity.answer(R.id.tvFacebook, Activity.RESULT_CANCELED, Intent())
            assertNull(FirebaseAuth.getInstance().currentUser)

            // A random user_id extra gives a new Facebook user, who is registered with the server
            // before home opens.
            activity.answer(R.id.tvFacebook, Activity.RESULT_OK, Intent().putExtra("user_id", UUID.randomUUID().toString()))
            waitFor { activity.home() }
            assertTrue(synchronized(server) { FirebaseAuth.getInstance().uid in server.users })
            FirebaseAuth.getInstance().signOut()

            val google = Robolectric.buildActivity(screen).setup().get()
            // A cancelled Google login shows the app's failure string.
            google.answer(R.id.tvGoogle, Activity.RESULT_CANCELED, Intent())
            assertEquals(google.getString(R.string.google_sign_in_failed), toast())
        }
    }

    @Test
    fun `a signed-in user gets the google credential linked, a credential of another user is refused`() {
        for (screen in screens) {
            val taken = "taken-${UUID.randomUUID()}@example.com"
            // Signs in with a Google credential for the taken email first, so an account with that
            // Google identity exists before signIn() replaces the current user.
            FirebaseAuth.getInstance().signInWithCredential(
                com.google.firebase.auth.GoogleAuthProvider.getCredential("google-id-token:$taken", null))
            val user = signIn()
            val activity = Robolectric.buildActivity(screen).setup().get()
            // With a user already signed in, a Google login for a new email is linked to that
            // user: the uid stays the same and google.com joins its providers.
            activity.answer(R.id.tvGoogle, Activity.RESULT_OK, google("own-${UUID.randomUUID()}@example.com"))
            waitFor { activity.home() }
            assertEquals(user.uid, FirebaseAuth.getInstance().uid)
            assertTrue(user.providerData.any { it.providerId == "google.com" })

            // A fresh signed-in user then offers the taken email's credential, which is refused
            // with authentication_failed, and home does not open.
            signIn()
            ShadowToast.reset()
            val other = Robolectric.buildActivity(screen).setup().get()
            other.answer(R.id.tvGoogle, Activity.RESULT_OK, google(taken))
            assertEquals(other.getString(R.string.authentication_failed), toast())
            assertTrue(!other.home())
        }
    }

    @Test
    fun `instagram login gives a code that signs in with the server's custom token, an error shows its message`() {
        for (screen in screens) {
            val id = UUID.randomUUID().toString()
            // The server issues a code for this Instagram id and user name; signing in with it
            // gives the uid instagram_ followed by the id.
            val code = server.instagramCode(id, "insta_$id")
            val activity = Robolectric.buildActivity(screen).setup().get()
            val webView = openInstagram(activity)
            // The dialog's WebView is first pointed at the server's authorize page.
            assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("${server.baseUrl}oauth/authorize?app_id="))
            redirect(webView, code)
            waitFor { activity.home() }
            assertEquals("instagram_$id", FirebaseAuth.getInstance().uid)
            assertTrue(synchronized(server) { "instagram_$id" in server.users })
            FirebaseAuth.getInstance().signOut()

            ShadowToast.reset()
            val again = Robolectric.buildActivity(screen).setup().get()
            // Redeeming the same code a second time makes the server answer Bad Request, which is
            // toasted instead of opening home.
            redirect(openInstagram(again), code) // a code works once
            waitFor { toast() == "Bad Request" }
            assertTrue(!again.home())
        }
    }

    @Test
    fun `an http error of the server or the instagram profile stops sign in with its message`() {
        for (screen in screens) for (property in listOf("api_base_url", "insta_graph_url")) {
            // Points one base URL at a path the server does not serve, then rebuilds the client so
            // the change takes effect.
            System.setProperty(property, "${server.baseUrl}gone/")
            ApiClient.init()
            try {
                val activity = Robolectric.buildActivity(screen).setup().get()
                // Only a broken API URL can fail Facebook registration; in both cases the test
                // then tries Instagram on the same screen.
                if (property == "api_base_url") { // registration of a new Facebook user
                    ShadowToast.reset()
                    activity.answer(R.id.tvFacebook, Activity.RESULT_OK, Intent().putExtra("user_id", UUID.randomUUID().toString()))
                    waitFor { toast() == "Not Found" }
                    assertTrue(!activity.home())
                    FirebaseAuth.getInstance().signOut()
                }
                ShadowToast.reset()
                val id = UUID.randomUUID().toString()
                redirect(openInstagram(activity), server.instagramCode(id, "insta_$id"))
                waitFor { toast() != null } // "Not Found", "Method Not Allowed"
                assertTrue(!activity.home())
            } finally {
                // Restored even when an assertion fails, so the later tests reach the working
                // server.
                System.setProperty(property, server.baseUrl)
                ApiClient.init()
            }
        }
    }

    private fun openInstagram(activity: Activity): WebView {
        // The Instagram view opens a dialog, and the WebView is taken from the latest dialog.
        activity.click(R.id.tvInstagram)
        return ShadowDialog.getLatestDialog().findViewById(R.id.webView)
    }

    /** Instagram's redirect page, carrying the code back to the app. */
    private fun redirect(webView: WebView, code: String) {
        // The redirect target carries the code in its query and ends in a #_ fragment, and it is
        // URL-encoded into the u parameter of the outer page.
        val target = URLEncoder.encode("https://redirect.fenvavo.example/auth/?code=$code#_", "UTF-8")
        // Only the page-finished callback is invoked, with the outer URL, so the code reaches the
        // app solely inside its encoded u parameter.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://l.instagram.com/?u=$target&e=1")
    }
}
