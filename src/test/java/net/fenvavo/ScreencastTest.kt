/*
 * Covers the record options in Home's floating-action menu and the OverlayService windows that
 * Dual screen starts. overlay() walks Home through the permission grants, the overlay setting and
 * the screen-capture grant from captureGrant. It then creates the service from the intent Home
 * started and returns the service with its camera window. Tests drive that window with clicks and
 * synthetic touches, advance the main looper for timed steps such as the long press and the
 * count-down, and read the service's private fields by reflection.
 */
package net.fenvavo

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import androidx.preference.PreferenceManager
import net.fenvavo.activities.HomeActivity
import net.fenvavo.activities.RecordActivity
import net.fenvavo.activities.ScreenCastVideoActivity
import net.fenvavo.services.OverlayService
import net.fenvavo.util.FilePaths
import net.fenvavo.util.OnboardingPrefs
import net.fenvavo.views.PaintView
import net.fenvavo.views.ScreenFitTextureView
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.lang.reflect.Proxy
import java.time.Duration

/** Home's record options and the screencast overlay. */
class ScreencastTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * These are the permissions Home requests for the record options, in the order the request is
     * asserted.
     */
    private val perms = arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO, READ_CONTACTS)
    private val looper get() = shadowOf(Looper.getMainLooper())
    private fun View.v(id: Int): View = findViewById(id)
    /**
     * Pops the next stopped service and gives its class name.
     */
    private fun stopped() = shadowOf(app).nextStoppedService.component?.className
    /**
     * Reads a private field declared on o's own class by reflection; fields inherited from a
     * superclass are not found.
     */
    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    // The screen-capture grant: a projection token (Robolectric has no MediaProjection service)
    private fun captureGrant(): Intent {
        // The dynamic proxy answers true to every boolean method, 0 to every int method, and null
        // otherwise.
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
            if (m.returnType == java.lang.Boolean.TYPE) true else if (m.returnType == Integer.TYPE) 0 else null
        } as IMediaProjection
        // attachInterface lets the binder hand this proxy back locally when asked for
        // IMediaProjection, so no IPC takes place.
        val token = Binder().apply { attachInterface(projection, IMediaProjection::class.java.name) }
        return Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token)
    }

    // Home for a new user (the new-user dialog without the tutorial video)
    private fun home(): HomeActivity {
        signIn()
        // commit() writes synchronously, so Home reads the flag as it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tutorial", false).commit()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun option(home: HomeActivity, id: Int) {
        // Opens the record options dialog and clicks one option in it.
        home.findViewById<View>(R.id.fabScreenCast).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    }

    // Home -> Dual screen, permissions given -> capture grant -> the service Home starts; its window views
    private fun overlay(): Pair<OverlayService, View> {
        val home = home()
        // All permissions and overlay drawing are granted beforehand, so Dual screen goes straight
        // to the capture request.
        shadowOf(app).grantPermissions(*perms)
        ShadowSettings.setCanDrawOverlays(true)
        option(home, R.id.rlDualScreen)
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, captureGrant())
        // Home only starts the service; the test builds and creates the service itself from the
        // started intent.
        val service = Robolectric.buildService(OverlayService::class.java, shadowOf(app).nextStartedService).create().get()
        return service to windowViews(service).single { it.findViewById<View>(R.id.cameraContainer) != null }
    }

    private fun windowViews(service: OverlayService) = Shadow.extract<ShadowWindowManagerImpl>(
        service.getSystemService(WindowManager::class.java)).views.filter { it.javaClass.simpleName != "DecorView" } // no dialogs

    private fun touch(view: View, action: Int, idle: Long = 0) {
        // Sends one event at (10, 10) with matching down and event times. idle then advances the
        // main looper clock so timed callbacks run.
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
        looper.idleFor(Duration.ofMillis(idle))
    }

    private fun longPress(view: View) {
        touch(view, MotionEvent.ACTION_DOWN, 600) // past the long-press timeout
        touch(view, MotionEvent.ACTION_UP)
    }

    @Test
    fun recordOptions() {
        val home = home()
        val shadow = shadowOf(home)
        option(home, R.id.rlVideoMerge)
        // Without the permissions, the first tap only requests them.
        assertEquals(perms.toList(), shadow.lastRequestedPermission.requestedPermissions.toList())
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.nextStartedActivity.action)
        shadowOf(app).grantPermissions(*perms)
        option(home, R.id.rlVideoMerge)
        assertEquals(RecordActivity::class.java.name, shadow.nextStartedActivity.component?.className)

        option(home, R.id.rlDualScreen) // no overlay permission yet: its settings screen, then the capture request
        val overlaySettings = shadow.nextStartedActivityForResult
        assertEquals(5770, overlaySettings.requestCode)
        ShadowSettings.setCanDrawOverlays(true)
        // The result is RESULT_CANCELED, yet Home goes on to the capture request once overlays can
        // be drawn.
        shadow.receiveResult(overlaySettings.intent, Activity.RESULT_CANCELED, null)
        val capture = shadow.nextStartedActivityForResult
        assertEquals(5767, capture.requestCode)
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, captureGrant())
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        option(home, R.id.rlVideoSelectMerge)
        val picker = shadow.nextStartedActivityForResult
        assertEquals(8643, picker.requestCode)
        // The picker is a chooser whose wrapped intent asks for video/mp4.
        assertEquals("video/mp4", picker.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.type)

        option(home, R.id.tvWatchTutorial)
        val tutorial = ShadowDialog.getLatestDialog()
        assertTrue(tutorial.isShowing)
        // The tutorial option shows a dialog with its video view visible rather than starting an
        // activity.
        assertEquals(View.VISIBLE, tutorial.findViewById<View>(R.id.llVideoView).visibility)
    }

    private fun addCamera(service: OverlayService) {
        // Sets up a single camera "0" whose stream map offers one 640 by 480 output size.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(640, 480)).build())
        shadowOf(service.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /**
     * Calls the texture view's listener directly with a new 320 by 240 surface, as if the surface
     * had just become ready, then idles so that posted work runs.
     */
    private fun surfaceAvailable(overlay: View) {
        (overlay.v(R.id.textureSmallView) as ScreenFitTextureView).surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(false), 320, 240)
        looper.idle()
    }

    @Test
    fun cameraOpensOnceItsPermissionIsGiven() {
        val (service, overlay) = overlay()
        addCamera(service)
        // With CAMERA denied, the preview must not open a device.
        shadowOf(app).denyPermissions(CAMERA)
        surfaceAvailable(overlay)
        assertNull(field(service, "cameraDevice"))
        shadowOf(app).grantPermissions(CAMERA)
        surfaceAvailable(overlay) // without the camera lock back, this waits 2.5 s and fails
        assertNotNull(field(service, "cameraDevice"))
    }

    @Test
    fun overlayControlsAndRecording() {
        val (service, overlay) = overlay()
        val paint = windowViews(service).filterIsInstance<PaintView>().single()
        assertEquals(3, windowViews(service).size) // drawing view, overlay, poster
        overlay.v(R.id.ivMenu).performClick()
        assertEquals(View.VISIBLE, overlay.v(R.id.ivHome).visibility)
        assertEquals(250f, (overlay.v(R.id.ivHome).layoutParams as LayoutParams).circleAngle) // camera past the left zone
        assertEquals(LayoutParams.PARENT_ID, (overlay.v(R.id.cvCamera).layoutParams as LayoutParams).endToEnd)
        overlay.v(R.id.ivWrite).performClick()
        assertEquals(View.VISIBLE, paint.visibility)
        // A down event starts a path, so the delete button has something to clear.
        paint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        overlay.v(R.id.ivDelete).performClick()
        assertTrue((field(paint, "paths") as List<*>).isEmpty())
        overlay.v(R.id.ivWrite).performClick()
        assertEquals(View.GONE, paint.visibility)
        overlay.v(R.id.ivVolume).performClick()
        overlay.v(R.id.ivMenu).performClick()
        assertEquals(View.GONE, overlay.v(R.id.ivHome).visibility)

        // One camera only: the preview opens on it
        addCamera(service)
        surfaceAvailable(overlay)
        assertNotNull(field(service, "cameraDevice"))

        // Long press: five-second count-down, then the recorder writes the output file
        val output = FilePaths.getOutputFile(service).apply { delete() }
        longPress(overlay.v(R.id.cameraContainer))
        // The only TextView window is the count-down, which shows a number from 1 to 5.
        assertTrue(windowViews(service).filterIsInstance<TextView>().single().text.toString().toInt() in 1..5)
        // Six seconds covers the five-second count-down, after which the count-down window is
        // removed.
        looper.idleFor(Duration.ofSeconds(6))
        assertTrue(windowViews(service).none { it is TextView })
        waitFor { output.exists() }
        assertEquals(View.GONE, overlay.v(R.id.rlMask).visibility)

        // Long press while recording: stop, views gone, service stopped, the review screen opens
        longPress(overlay.v(R.id.cameraContainer))
        assertTrue(windowViews(service).isEmpty())
        assertEquals(OverlayService::class.java.name, stopped())
        assertEquals(ScreenCastVideoActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun tutorialTipsInOrderThenClose() {
        // Setting first_time makes the overlay show its tips on the first tap.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_time", true).commit()
        val (service, overlay) = overlay()
        // This is a tap with no idle in between, so it stays short of the long-press timeout.
        touch(overlay.v(R.id.cameraContainer), MotionEvent.ACTION_DOWN)
        touch(overlay.v(R.id.cameraContainer), MotionEvent.ACTION_UP)
        // Each tip is hidden by its own click and reveals the next one, ending at the close
        // button.
        for ((tip, next) in listOf(R.id.ivHome to R.id.ivWrite, R.id.ivWrite to R.id.ivDelete,
                R.id.ivDelete to R.id.ivVolume, R.id.ivVolume to R.id.ivClose)) {
            assertEquals(View.VISIBLE, overlay.v(tip).visibility)
            overlay.v(tip).performClick()
            assertEquals(View.GONE, overlay.v(tip).visibility)
            assertEquals(View.VISIBLE, overlay.v(next).visibility)
        }
        overlay.v(R.id.ivClose).performClick()
        // Closing the tips clears the first-time flag.
        assertFalse(OnboardingPrefs.isFirstTime(app))
        overlay.v(R.id.ivMenu).performClick() // the tips handed over to the controls: close
        overlay.v(R.id.ivClose).performClick()
        assertTrue(windowViews(service).isEmpty())
        assertEquals(OverlayService::class.java.name, stopped())
    }
}
