package net.fenvavo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import clipstudio.ApiServer
import net.fenvavo.activities.LoginSelectActivity
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The start: plays the host's part (mvn -B test -Dtest=StartExample): the API server stand-in on a free loopback
 *  port, the app pointed at it, the launcher activity started with the real Application; writes a screenshot and
 *  prints the texts on screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    companion object {
        private lateinit var server: ApiServer

        @BeforeClass @JvmStatic
        fun startServer() {
            // The server is started and api_base_url is set before any activity, so the app picks
            // up the URL when it reads it.
            server = ApiServer.start()
            System.setProperty("api_base_url", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    @Test
    fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("net.fenvavo", LoginSelectActivity::class.java.name)
        val activity = Robolectric.buildActivity(LoginSelectActivity::class.java, launcher).setup().get()
        val decor = activity.window.decorView
        // Eight rounds of 400 ms advance the main looper by 3.2 s in all.
        repeat(8) { // let the feature lines fade in
            // A frame is drawn before each clock step, because the fades advance as frames run.
            decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
            shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(400))
        }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/start-screenshot.png")
        // PNG is lossless, so the quality argument has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("API server stand-in: ${server.baseUrl}")
        println("Screenshot: ${file.absolutePath}")
        printTexts(decor)
    }

    private fun printTexts(view: View) {
        // isShown skips views hidden directly or through a parent.
        if (view is TextView && view.isShown && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
