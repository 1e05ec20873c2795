package net.fenvavo

import android.Manifest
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import net.fenvavo.activities.HomeActivity
import net.fenvavo.activities.RecordActivity
import net.fenvavo.activities.ScreenCastVideoActivity
import net.fenvavo.services.OverlayService
import net.fenvavo.util.FilePaths
import net.fenvavo.util.OnboardingPrefs
import net.fenvavo.views.PaintView
import net.fenvavo.views.ScreenFitTextureView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.lang.reflect.Proxy
import java.time.Duration

/** Issue 11, jobs 1-2: Home's record options and the screencast overlay. */
class ScreencastTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS)

    /** The screen-capture grant: a result carrying a projection token (Robolectric has no MediaProjection service). */
    private fun captureGrant(): Intent {
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
            if (m.returnType == java.lang.Boolean.TYPE) true else if (m.returnType == Integer.TYPE) 0 else null
        } as IMediaProjection
        val token = Binder().apply { attachInterface(projection, IMediaProjection::class.java.name) }
        return Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token)
    }

    /** Home for a new signed-in user (its new-user dialog without the tutorial video). */
    private fun home(): HomeActivity {
        signIn()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tutorial", false).commit()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun option(home: HomeActivity, id: Int) {
        home.findViewById<View>(R.id.fabScreenCast).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    }

    /** Home -> record options -> Dual screen with the permissions given -> overlay + capture grant -> OverlayService. */
    private fun overlay(): OverlayService {
        val home = home()
        shadowOf(app).grantPermissions(*perms)
        ShadowSettings.setCanDrawOverlays(true)
        option(home, R.id.rlDualScreen)
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, captureGrant())
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun windowViews(service: OverlayService) =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.filter { it.javaClass.simpleName != "DecorView" } // not the dialogs

    private fun touch(view: View, action: Int, idle: Long = 0) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idle))
    }

    private fun longPress(view: View) {
        touch(view, MotionEvent.ACTION_DOWN, 1000)
        touch(view, MotionEvent.ACTION_UP)
    }

    @Test
    fun recordOptions() {
        val home = home()
        val shadow = shadowOf(home)
        option(home, R.id.rlVideoMerge)
        assertEquals(perms.toList(), shadow.lastRequestedPermission.requestedPermissions.toList())
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.nextStartedActivity.action)
        shadowOf(app).grantPermissions(*perms)
        option(home, R.id.rlVideoMerge)
        assertEquals(RecordActivity::class.java.name, shadow.nextStartedActivity.component?.className)

        option(home, R.id.rlDualScreen) // no overlay permission yet: its settings screen, then the capture request
        val overlaySettings = shadow.nextStartedActivityForResult
        assertEquals(5770, overlaySettings.requestCode)
        ShadowSettings.setCanDrawOverlays(true)
        shadow.receiveResult(overlaySettings.intent, Activity.RESULT_CANCELED, null)
        val capture = shadow.nextStartedActivityForResult
        assertEquals(5767, capture.requestCode)
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, captureGrant())
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        option(home, R.id.rlVideoSelectMerge)
        val picker = shadow.nextStartedActivityForResult
        assertEquals(8643, picker.requestCode)
        assertEquals("video/mp4", picker.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.type)

        option(home, R.id.tvWatchTutorial)
        val tutorial = ShadowDialog.getLatestDialog()
        assertTrue(tutorial.isShowing)
        assertEquals(View.VISIBLE, tutorial.findViewById<View>(R.id.llVideoView).visibility)
    }

    @Test
    fun overlayControlsAndRecording() {
        val service = overlay()
        val views = windowViews(service)
        val paint = views.filterIsInstance<PaintView>().single()
        val overlay = views.single { it.findViewById<View>(R.id.cameraContainer) != null }
        assertEquals(3, views.size) // drawing view, overlay, poster
        val home = overlay.findViewById<View>(R.id.ivHome)
        overlay.findViewById<View>(R.id.ivMenu).performClick()
        assertEquals(View.VISIBLE, home.visibility)
        assertEquals(250f, (home.layoutParams as ConstraintLayout.LayoutParams).circleAngle) // camera right of the left zone
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, (overlay.findViewById<View>(R.id.cvCamera).layoutParams as ConstraintLayout.LayoutParams).endToEnd)
        overlay.findViewById<View>(R.id.ivWrite).performClick()
        assertEquals(View.VISIBLE, paint.visibility)
        paint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        overlay.findViewById<View>(R.id.ivDelete).performClick()
        assertTrue((PaintView::class.java.getDeclaredField("paths").apply { isAccessible = true }.get(paint) as List<*>).isEmpty())
        overlay.findViewById<View>(R.id.ivWrite).performClick()
        assertEquals(View.GONE, paint.visibility)
        overlay.findViewById<View>(R.id.ivVolume).performClick()
        overlay.findViewById<View>(R.id.ivMenu).performClick()
        assertEquals(View.GONE, home.visibility)

        // One camera only: the preview opens on it
        val manager = service.getSystemService(CameraManager::class.java)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(640, 480)).build())
        shadowOf(manager).addCamera("0", characteristics)
        overlay.findViewById<ScreenFitTextureView>(R.id.textureSmallView).surfaceTextureListener!!
            .onSurfaceTextureAvailable(SurfaceTexture(false), 320, 240)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(OverlayService::class.java.getDeclaredField("cameraDevice").apply { isAccessible = true }.get(service))

        // Long press: five-second count-down, then the recorder writes the output file
        val output = FilePaths.getOutputFile(service).apply { delete() }
        val container = overlay.findViewById<View>(R.id.cameraContainer)
        longPress(container)
        assertEquals("5", windowViews(service).filterIsInstance<TextView>().single().text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(windowViews(service).none { it is TextView })
        waitFor { output.exists() }
        assertEquals(View.GONE, overlay.findViewById<View>(R.id.rlMask).visibility)

        // Long press while recording: stop, views gone, service stopped, the review screen opens
        longPress(container)
        assertTrue(windowViews(service).isEmpty())
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(ScreenCastVideoActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun closeRemovesTheOverlay() {
        val service = overlay()
        val overlay = windowViews(service).single { it.findViewById<View>(R.id.cameraContainer) != null }
        overlay.findViewById<View>(R.id.ivMenu).performClick()
        overlay.findViewById<View>(R.id.ivClose).performClick()
        assertTrue(windowViews(service).isEmpty())
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    /** Home's images and tutorial video name outside hosts: a closed local proxy keeps them off the network. */
    @Before
    fun proxy() = listOf("http", "https").forEach { System.setProperty("$it.proxyHost", "127.0.0.1"); System.setProperty("$it.proxyPort", "1") }

    @After
    fun noProxy() = listOf("http", "https").forEach { System.clearProperty("$it.proxyHost"); System.clearProperty("$it.proxyPort") }

    @Test
    fun tutorialTipsInOrder() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_time", true).commit()
        val service = overlay()
        val overlay = windowViews(service).single { it.findViewById<View>(R.id.cameraContainer) != null }
        val container = overlay.findViewById<View>(R.id.cameraContainer)
        touch(container, MotionEvent.ACTION_DOWN)
        touch(container, MotionEvent.ACTION_UP)
        for ((tip, next) in listOf(R.id.ivHome to R.id.ivWrite, R.id.ivWrite to R.id.ivDelete,
                R.id.ivDelete to R.id.ivVolume, R.id.ivVolume to R.id.ivClose)) {
            assertEquals(View.VISIBLE, overlay.findViewById<View>(tip).visibility)
            overlay.findViewById<View>(tip).performClick()
            assertEquals(View.GONE, overlay.findViewById<View>(tip).visibility)
            assertEquals(View.VISIBLE, overlay.findViewById<View>(next).visibility)
        }
        overlay.findViewById<View>(R.id.ivClose).performClick()
        assertFalse(OnboardingPrefs.isFirstTime(app))
        assertEquals(3, windowViews(service).size) // the last tip hands over to the controls; nothing closed
    }
}
