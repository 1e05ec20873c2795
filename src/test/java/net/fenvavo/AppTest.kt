package net.fenvavo

import android.content.Intent
import android.os.Looper
import androidx.core.app.JobIntentService
import clipstudio.ApiServer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import net.fenvavo.models.User
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files
import java.util.Date
import java.util.UUID
import kotlin.concurrent.thread

/** Base of the tests: the API server stand-in on a loopback port and the app pointed at it (set before the
 *  Application starts), a signed-in user, and a wait for the app's asynchronous calls. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        lateinit var server: ApiServer

        @BeforeClass @JvmStatic
        fun startServer() {
            // One server for the whole JVM: test classes after the first reuse it.
            if (::server.isInitialized) return
            server = ApiServer.start()
            for (name in listOf("api_base_url", "insta_base_url", "insta_graph_url")) System.setProperty(name, server.baseUrl)
            System.setProperty("s3_folder", Files.createTempDirectory("s3").toString())
            // images and videos on outside hosts: a closed local proxy keeps them off the network (loopback goes direct)
            for (scheme in listOf("http", "https")) { System.setProperty("$scheme.proxyHost", "127.0.0.1"); System.setProperty("$scheme.proxyPort", "1") }
        }
    }

    /** A new email account, signed in and registered on the server (registered `daysAgo` days ago). */
    fun signIn(daysAgo: Int = 0): FirebaseUser {
        val email = "user-${UUID.randomUUID()}@example.com"
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, "secret1")
        val user = auth.currentUser!!
        // The server's maps are read on its own threads, so changes lock on server.
        synchronized(server) {
            server.users[user.uid] = User().apply {
                this.email = email
                // daysAgo days in milliseconds, e.g. 3 gives 259,200,000 ms earlier; the Long
                // literal keeps the product from overflowing Int.
                createdDateTime = Date(System.currentTimeMillis() - daysAgo * 86_400_000L)
            }
        }
        return user
    }

    /** Runs the main looper until [done] holds (the API answers on other threads), or fails after 10 s. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs whatever the API callbacks posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Throws IllegalStateException "timed out" after 10 s.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Runs a JobIntentService's work as JobScheduler would: onHandleWork of a created service with [intent], on a
     *  worker thread while the main looper takes the callbacks; [then] runs on the worker when onHandleWork returned. */
    fun handleWork(service: Class<out JobIntentService>, intent: Intent, then: () -> Unit = {}) {
        val job = Robolectric.buildService(service).create().get()
        // onHandleWork is protected, so it is called through reflection.
        val work = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }
        val worker = thread { work.invoke(job, intent); then() }
        // Keeps the main looper running while the worker blocks on its calls.
        waitFor { !worker.isAlive }
        shadowOf(Looper.getMainLooper()).idle() // what the work posted last
    }

    /**
     * Each test starts with no signed-in user.
     */
    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()
}
