/*
 * Exercises Home's profile popup: the plan and storage lines it shows, the screen each row opens,
 * the rows locked during a trial, the tutorial switch, logout, and the profile picture and
 * watermark uploads. menu opens the popup and finds it as the newest root view through
 * WindowManagerGlobal reflection. open clicks a row and returns the intent it started, or null.
 * Uploads are checked as files under the directory named by the s3_folder system property, and
 * used storage is read from Home's private usedStorage field.
 */
package net.fenvavo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager
import com.google.firebase.auth.FirebaseAuth
import net.fenvavo.activities.*
import net.fenvavo.models.Subscription
import net.fenvavo.util.BillingPeriod
import net.fenvavo.util.PlanType
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import java.util.Date

/** The profile menu in Home. */
class ProfileMenuTest : AppTest() {
    /**
     * Maps a bucket and key to a file below the s3_folder directory. The bucket may itself contain
     * slashes, as in "s3.clipstudio.example/users/<uid>".
     */
    private fun s3(bucket: String, key: String) = File(File(System.getProperty("s3_folder"), bucket), key)

    /** Opens the menu; its popup is the last window added. */
    private fun menu(home: HomeActivity): View {
        home.findViewById<View>(R.id.ivProfile).performClick()
        // Idling the main looper lets the popup be shown and added to the window manager before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // mViews is WindowManagerGlobal's private list of root views, read by reflection. The
        // popup is its last entry only because nothing is added after the click.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        return views.last() as View
    }

    private fun open(home: HomeActivity, row: Int): Intent? {
        menu(home).findViewById<View>(row).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Returns null when the row started no activity, as for locked rows that show a dialog
        // instead.
        return shadowOf(home).nextStartedActivity
    }

    /**
     * Reads Home's private usedStorage field, which the storage bar's progress is checked against.
     */
    private fun usedStorage(home: HomeActivity) = HomeActivity::class.java.getDeclaredField("usedStorage").run { isAccessible = true; getInt(home) }

    private fun image() = File.createTempFile("picked", ".png").apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun anExpiredTrialLocksRestore() {
        // Signed in 30 days ago, the trial shows as Expired, and Restore opens nothing but the Try
        // Growth Host dialog.
        signIn(daysAgo = 30)
        val home = HomeTest.home()
        waitFor { HomeActivity.timestamp == 30L }
        assertEquals("Expired", menu(home).findViewById<TextView>(R.id.tvExpireDate).text.toString())
        assertNull(open(home, R.id.trRestore))
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnTryGrowthHost))
    }

    @Test
    fun trialMenuShowsPlanAndStorageAndOpensItsScreens() {
        val uid = signIn().uid
        // 2.5 GB of posts (sparse) where the storage check lists
        for (bucket in listOf("s3.clipstudio.example", "s3.media-uploads.example"))
            // 5L shl 29 is 2,684,354,560 bytes (2.5 GiB). setLength makes a sparse file, so no
            // data is actually written.
            s3(bucket, "posts/$uid/video.mp4").apply { parentFile.mkdirs(); RandomAccessFile(this, "rw").use { it.setLength(5L shl 29) } }
        val home = HomeTest.home()
        // 250 of the bar's 10000 steps with 97.5 GB free matches 2.5 GB used out of 100 GB.
        waitFor { usedStorage(home) == 250 }
        val menu = menu(home)
        assertEquals("29 to expire", menu.findViewById<TextView>(R.id.tvExpireDate).text.toString())
        assertEquals("97.5 GB free", menu.findViewById<TextView>(R.id.tvFreeSpace).text.toString())
        menu.findViewById<SeekBar>(R.id.sbStorage).apply { assertEquals(10000, max); assertEquals(250, progress) }
        assertEquals(View.GONE, menu.findViewById<View>(R.id.trWatermark).visibility)

        // With READ_CONTACTS already granted, Invite friends opens ContactsActivity directly
        // instead of requesting the permission.
        shadowOf(home).grantPermissions(Manifest.permission.READ_CONTACTS)
        mapOf(R.id.trUpgrade to UpgradeActivity::class.java, R.id.trRestore to RestoreVideoActivity::class.java,
            R.id.trFeatureRequest to FeatureRequestActivity::class.java, R.id.trTermsAndConditions to TermsActivity::class.java,
            R.id.trPrivacyPolicy to PolicyActivity::class.java, R.id.trInviteFriends to ContactsActivity::class.java
        ).forEach { (row, screen) -> assertEquals(screen.name, open(home, row)!!.component!!.className) }
        assertEquals("market://details?id=net.fenvavo", open(home, R.id.trFeedBack)!!.dataString)
        // During a trial, Share and Analytics open nothing and show the Try Growth Host dialog,
        // which is dismissed before the next row.
        for (row in listOf(R.id.trShare, R.id.trAnalytics)) {
            assertNull(open(home, row))
            ShadowDialog.getLatestDialog().apply { assertNotNull(findViewById<View>(R.id.btnTryGrowthHost)); dismiss() }
        }
    }

    @Test
    fun tutorialSwitchFlipsThePrefsAndLogoutSignsOut() {
        signIn()
        val home = HomeTest.home()
        val prefs = PreferenceManager.getDefaultSharedPreferences(home)
        menu(home).findViewById<SwitchCompat>(R.id.scTutorial).apply {
            assertFalse(isChecked)
            performClick()
            assertEquals(home.getString(R.string.disable_tutorial), text.toString())
        }
        // The defaults passed to getBoolean are the opposite of the expected values, so a missing
        // key fails the assertion.
        assertTrue(prefs.getBoolean("first_time", false) && prefs.getBoolean("fab_first_time", false))
        // The menu is reopened to check that the switch reads back the stored state.
        menu(home).findViewById<SwitchCompat>(R.id.scTutorial).apply {
            assertTrue(isChecked)
            performClick()
            assertFalse(isChecked)
        }
        assertFalse(prefs.getBoolean("first_time", true) || prefs.getBoolean("fab_first_time", true))
        // Logout signs the user out and opens the login choice screen.
        assertEquals(LoginSelectActivity::class.java.name, open(home, R.id.trLogout)!!.component!!.className)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun profilePictureIsPickedAndUploaded() {
        val uid = signIn().uid
        val home = HomeTest.home()
        shadowOf(home).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        menu(home).findViewById<View>(R.id.ivUser).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.apply { performItemClick(getChildAt(1), 1, 1) }
        // Item 1 of the photo source list leads to the picker, launched for a result with request
        // code 9870.
        val forPicker = shadowOf(home).nextStartedActivityForResult
        assertEquals(9870, forPicker.requestCode)
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, forPicker.intent).setup().get()
        val gallery = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, gallery.intent.action)
        // The gallery result carries a file URI for an 8 by 8 PNG. The picker then finishes with
        // its own result, which the test passes back to Home by hand.
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image())))
        assertTrue(picker.isFinishing)
        shadowOf(home).receiveResult(forPicker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The upload ends asynchronously; its result is checked as profile.jpg under the user's
        // folder.
        waitFor { s3("s3.clipstudio.example/users/$uid", "profile.jpg").exists() }
    }

    @Test
    fun growthPlanUploadsAndClearsTheWatermark() {
        val uid = signIn().uid
        synchronized(server) {
            // An active monthly Growth plan ending in one day unlocks the watermark row.
            server.subscriptions[uid] = Subscription(PlanType.GROWTH, Date(System.currentTimeMillis() + 86_400_000L), true, BillingPeriod.MONTHLY)
        }
        val home = HomeTest.home()
        waitFor { HomeActivity.subscription?.type == PlanType.GROWTH }
        shadowOf(home).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        menu(home).apply {
            assertEquals("GROWTH Host", findViewById<TextView>(R.id.tvExpireDate).text.toString())
            findViewById<View>(R.id.trWatermark).performClick()
        }
        val forPicker = shadowOf(home).nextStartedActivityForResult
        assertEquals(ImagePickerActivity::class.java.name, forPicker.intent.component!!.className)
        // Home takes the picked image from the "path" extra as a Uri.
        shadowOf(home).receiveResult(forPicker.intent, Activity.RESULT_OK, Intent().putExtra("path", Uri.fromFile(image())))
        val watermark = s3("s3.clipstudio.example/users/$uid", "powered_fenvavo.png")
        // The toast marks the end of the upload, after which the file must exist; clearing the
        // watermark removes the file again.
        waitFor { ShadowToast.getTextOfLatestToast() == home.getString(R.string.water_mark_updated) }
        assertTrue(watermark.exists())
        menu(home).findViewById<View>(R.id.ivClearWatermark).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == home.getString(R.string.water_mark_removed_successfully) }
        assertFalse(watermark.exists())
    }
}
