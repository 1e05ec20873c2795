/*
 * Exercises the screencast review screen and UploadService's work under Robolectric against the
 * test server. Every test signs in and writes bytes at FilePaths' output path. It then either
 * clicks views on a ScreenCastVideoActivity built by review(), or runs the service's work directly
 * through upload() with the extras a job would carry. Results are read from views, toasts,
 * dialogs, the pending job with id 102, the server's posts, the S3 object file and the
 * notifications. Notification id 1 holds the success title, and id 2 holds the failure title with
 * retry and cancel actions.
 */
package net.fenvavo

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.JobIntentService
import com.amazonaws.services.s3.AmazonS3Client
import net.fenvavo.activities.HomeActivity
import net.fenvavo.activities.ScreenCastVideoActivity
import net.fenvavo.api.ApiClient
import net.fenvavo.services.UploadService
import net.fenvavo.util.FilePaths
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

/** The screencast review screen, UploadService and its notifications. */
class UploadTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val output get() = FilePaths.getOutputFile(app)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Read afresh on each access, so waitFor can see it change from null to the scheduled job;
     * null means nothing is pending under id 102.
     */
    private val uploadJob get() = app.getSystemService(JobScheduler::class.java).getPendingJob(102)

    /** A recorded screencast: 2 KB at the output path, 65 s long (MediaMetadataRetriever's answer for it). */
    private fun review(title: String): ScreenCastVideoActivity {
        // 2048 bytes shows as "2.0 KB" (2048 / 1024), and 65000 ms shows as "1:05" (65 s is 1 min
        // 5 s), as the first test asserts.
        output.writeBytes(ByteArray(2048))
        // Registered before the activity is built, so the duration is already there when setup()
        // creates and resumes it.
        ShadowMediaMetadataRetriever.addMetadata(output.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000")
        val activity = Robolectric.buildActivity(ScreenCastVideoActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etTitle).setText(title)
        return activity
    }

    /** The work, as JobScheduler runs it; gives the posts of [uid] on the server when onHandleWork returned. */
    private fun upload(extras: Intent = Intent(), uid: String? = null): List<Any>? {
        // Stays null when uid is null or the server has no posts for it; toList() copies the list
        // under the lock on server, so later posts don't change what is returned.
        var posts: List<Any>? = null
        handleWork(UploadService::class.java, extras) { posts = synchronized(server) { server.posts[uid]?.toList() } }
        return posts
    }

    /** JobIntentService keeps each service's JobScheduler in a static map: forget the one of an earlier test's app. */
    @Before
    fun newJobScheduler() = (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /**
     * Null when no notification with this id is posted; "android.title" is the key of
     * Notification.EXTRA_TITLE.
     */
    private fun title(id: Int) = notifications.getNotification(id)?.extras?.getString("android.title")

    @Test
    fun reviewShowsTheRecordingAndUploads() {
        signIn()
        val activity = review("My cast")
        assertEquals(app.getString(R.string.output_file), activity.findViewById<TextView>(R.id.tvFileName).text.toString())
        assertEquals("2.0 KB", activity.findViewById<TextView>(R.id.tvSize).text.toString())
        assertEquals("1:05", activity.findViewById<TextView>(R.id.tvPlay).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.tvCreatedDate).text.isNotEmpty())


        activity.findViewById<View>(R.id.tvUpload).performClick()
        // The click does not wait for scheduling, so the test polls for the job before checking
        // its service class.
        waitFor { uploadJob != null }
        assertEquals(UploadService::class.java.name, uploadJob.service.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reviewRefusesAnEmptyTitlePlaysAndRetakes() {
        signIn()
        // A title of spaces only counts as empty, and the click gives the enter_valid_title toast.
        val activity = review("  ")
        activity.findViewById<View>(R.id.tvUpload).performClick()
        assertEquals(app.getString(R.string.enter_valid_title), ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.tvPlay).performClick() // the video plays over the inputs
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llInput).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivImage).visibility)
        activity.findViewById<View>(R.id.tvRetake).performClick()
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun uploadOverThePlansStorageShowsTheReminder() {
        val uid = signIn().uid
        // 100 GB (the trial's storage) already uploaded: a sparse file in the S3 stand-in, where UploadService puts posts
        val stored = AmazonS3Client.objectFile("s3.media-uploads.example/posts/$uid", "old.mp4")
        stored.parentFile.mkdirs()
        // 100L shl 30 is 107374182400 bytes (100 × 2^30); it has to be a Long, since 100 shl 30
        // overflows Int.
        RandomAccessFile(stored, "rw").use { it.setLength(100L shl 30) }
        repeat(1000) { File(stored.parentFile, "clip$it.mp4").createNewFile() } // the big one on the 2nd listing page
        try {
            review("Too big").findViewById<View>(R.id.tvUpload).performClick()
            waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tvExpireTime) != null }
            assertNull(uploadJob)
        } finally {
            // Deleting the whole posts folder keeps the 100 GB file and the 1000 clips out of
            // later tests' storage.
            stored.parentFile.deleteRecursively()
        }
    }

    @Test
    fun uploadAddsThePostAndNotifies() {
        val uid = signIn().uid
        // The 3000 bytes on disk match the fileSize extra, and the stored S3 object is checked to
        // be 3000 bytes too.
        output.writeBytes(ByteArray(3000))
        val postedWhenWorkEnded = upload(Intent().putExtra("postTitle", "Demo").putExtra("fileSize", 3000L)
            .putExtra("timeInMilliseconds", 65000L), uid)
        assertEquals(1, postedWhenWorkEnded?.size) // the job lasts until the post is made
        // The success notification can come after the work returns, so the test waits for it.
        waitFor { title(1) == app.getString(R.string.message_upload_success) }
        val post = synchronized(server) { server.posts[uid]!!.single() }
        assertEquals(listOf("Demo", 3000L, 65000L, true), listOf(post.title, post.size, post.duration, post.isScreenCast))
        assertEquals(3000L, AmazonS3Client.objectFile("s3.media-uploads.example/posts/$uid", post.fileName).length())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "net.fenvavo.ACTION_PROGRESS_NOTIFICATION" && it.getIntExtra("progress", 0) == 100 })
        // A successful upload removes the local recording; the failure tests assert that it stays.
        assertFalse(output.exists())
    }

    @Test
    fun missingFileGivesRetryAndCancel() {
        signIn()
        output.delete()
        upload()
        // Runs what is queued on the main looper, so the notification exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.error_upload_failed), title(2))
        val (retry, cancel) = notifications.getNotification(2).actions.toList()
        cancel.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notifications.getNotification(2))
        // Cancel removes the notification and leaves no job scheduled.
        assertNull(uploadJob)
        // The work runs again, still without a recording, so a new failure notification is posted;
        // retry then removes it and schedules the job.
        upload()
        retry.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notifications.getNotification(2))
        assertNotNull(uploadJob)
    }

    @Test
    fun failedPostCallGivesTheFailureNotification() {
        val uid = signIn().uid
        output.writeBytes(ByteArray(100))
        System.setProperty("api_base_url", "http://127.0.0.1:1/") // nothing listens there
        try {
            // The client is initialized again after the property changes, and again in finally
            // after restoring server.baseUrl, so later tests reach the server.
            ApiClient.init()
            upload(Intent().putExtra("postTitle", "Demo"))
            waitFor { title(2) == app.getString(R.string.error_upload_failed) }
            assertNull(synchronized(server) { server.posts[uid] })
            assertTrue(output.exists())
        } finally {
            System.setProperty("api_base_url", server.baseUrl)
            ApiClient.init()
        }
    }

    @Test
    fun postRefusedByTheServerGivesTheFailureNotification() {
        val uid = signIn().uid
        synchronized(server) { server.users.remove(uid) } // post/add answers success=false
        output.writeBytes(ByteArray(100))
        upload(Intent().putExtra("postTitle", "Demo"))
        assertEquals(app.getString(R.string.error_upload_failed), title(2))
        // The failure notification is read without waiting, and no success notification was
        // posted.
        assertNull(title(1))
        assertTrue(output.exists())
    }
}
