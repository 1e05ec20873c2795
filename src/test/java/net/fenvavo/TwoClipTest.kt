/*
 * Tests two-clip recording end to end on Robolectric's cameras, media player, media extractor and
 * job scheduler, from the camera screen through the preview to the merged upload on the server.
 * Before each test, the setup registers two cameras, grants camera and audio permissions and
 * installs a listener that collects every MediaPlayer the app creates, so surface() can hand a
 * texture to a view and return the player that started. clip() registers a file with the player
 * and the extractor so that its bytes are exactly its picture followed by its sound, which makes
 * the merged output predictable. The scheduler shadow records each enqueued job's service and
 * intent, and runWork() replays them in enqueue order.
 */
package net.fenvavo

import android.Manifest
import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.MediaFormat
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.JobIntentService
import androidx.fragment.app.FragmentActivity
import net.fenvavo.activities.DualScreenRecordActivity
import net.fenvavo.activities.RecordActivity
import net.fenvavo.fragments.BaseRecordingFragment
import net.fenvavo.fragments.CameraFragment
import net.fenvavo.fragments.DualVideoFragment
import net.fenvavo.fragments.VideoPreviewFragment
import net.fenvavo.services.MergeUploadService
import net.fenvavo.util.DateFormatter
import net.fenvavo.util.FilePaths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.Date

/** Robolectric's JobScheduler, keeping the work that JobIntentService.enqueueWork hands it (Robolectric drops it). */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class WorkKeepingScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    /**
     * Shared by every scheduler instance and kept in enqueue order; the per-test setup clears it
     * so jobs never carry over from one test to the next.
     */
    companion object { val work = mutableListOf<Pair<ComponentName, Intent>>() }

    @Implementation
    override fun enqueue(job: JobInfo, item: JobWorkItem): Int {
        // Records the job's service and the work item's intent, then lets Robolectric's scheduler
        // handle the job as it otherwise would.
        work.add(job.service to item.intent)
        return super.enqueue(job, item)
    }
}

/** Two-clip recording (RecordActivity -> CameraFragment -> DualScreenRecordActivity -> DualVideoFragment ->
 *  VideoPreviewFragment -> MergeUploadService -> UploadService), on Robolectric's cameras, player, extractor and muxer. */
@Config(shadows = [WorkKeepingScheduler::class])
class TwoClipTest : AppTest() {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Filled in creation order by the create listener, so the last entry is always the player made
     * most recently.
     */
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun cameras() {
        // Both permissions are granted up front, so the recording screens don't stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java) as CameraManager)
        // Two cameras, with ids 0 and 1 and default characteristics, give the screens two camera
        // ids to open.
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        cameras.addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics())
        // The listener is installed anew in each test; within a test, players keeps growing with
        // every player created.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        WorkKeepingScheduler.work.clear()
    }

    /**
     * Runs the queued main-looper tasks, such as camera callbacks, before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A clip of [ms] milliseconds: a file, known to the player; its picture and sound tracks to the extractor. */
    private fun clip(file: File, ms: Int, picture: String, sound: String): File {
        // The file holds the picture text followed by the sound text, so its size is their lengths
        // added: A and B give a 2-byte file.
        file.parentFile!!.mkdirs()
        file.writeText(picture + sound)
        // Registered once by path and once by content Uri, so the player knows the clip's duration
        // whichever way the file is opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(ms, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), ShadowMediaPlayer.MediaInfo(ms, 0))
        // The extractor sees two tracks for the path: an AVC video track at 720 by 1280 and a mono
        // AAC track at 44100 Hz, with the two strings as their sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), MediaFormat.createVideoFormat("video/avc", 720, 1280), picture.toByteArray())
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), sound.toByteArray())
        return file
    }

    /** The system's call once a texture view can be drawn (Robolectric draws none): returns the player it started. */
    private fun surface(view: TextureView): MediaPlayer {
        // Calls the view's texture listener with a 720 by 1280 surface; the listener has to create
        // a player, since the last player created is what gets returned.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 720, 1280)
        return players.last()
    }

    private fun played(player: MediaPlayer) = shadowOf(player).dataSource

    /**
     * The fragment in the frame layout; !! fails the test when the activity shows none.
     */
    private fun shown(activity: FragmentActivity) = activity.supportFragmentManager.findFragmentById(R.id.frameLayout)!!

    /**
     * The resource id the image's drawable was created from, used to check icon switches.
     */
    private fun drawable(view: View) = shadowOf((view as ImageView).drawable).createdFromResId

    /** Runs the next enqueued job as JobScheduler would: the service's onHandleWork with the enqueued intent. */
    private fun runWork(): Intent {
        // Takes the oldest recorded job first, and throws if nothing was enqueued.
        val (service, intent) = WorkKeepingScheduler.work.removeAt(0)
        @Suppress("UNCHECKED_CAST")
        handleWork(Class.forName(service.className) as Class<JobIntentService>, intent)
        // The intent is returned so the caller can check its extras.
        return intent
    }

    @Test
    fun recordActivityShowsCameraOrThePickedVideo() {
        val camera = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
        // Without a video extra the screen shows the camera, and back finishes it.
        assertTrue(shown(camera) is CameraFragment)
        camera.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(camera.isFinishing)

        val picked = clip(File(app.getExternalFilesDir(null), "picked.mp4"), 3000, "P", "S")
        // With a picked video's Uri in the extra, the screen shows the two-clip fragment instead,
        // and its player plays that file once the texture is ready.
        val intent = Intent(app, RecordActivity::class.java).putExtra(RecordActivity.getVideoExtraKey(), Uri.fromFile(picked).toString())
        val record = Robolectric.buildActivity(RecordActivity::class.java, intent).setup().get()
        val dual = shown(record) as DualVideoFragment
        assertEquals(DataSource.toDataSource(picked.path), played(surface(dual.requireView().findViewById(R.id.textureView))))
    }

    @Test
    fun cameraRecordsTheFirstClipThenOpensTheSecond() {
        val activity = Robolectric.buildActivity(RecordActivity::class.java).setup().get()
        // Idling lets the camera open before the record button is pressed.
        idle()
        val fragment = shown(activity) as BaseRecordingFragment
        val record = activity.findViewById<View>(R.id.fabRecord)
        // The first press starts recording, switches the icon to stop and hides the hint.
        record.performClick()
        idle()
        assertTrue(fragment.isRecording())
        assertEquals(R.drawable.ic_stop, drawable(record))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llHint).visibility)

        // The second press stops recording, opens the second-clip screen and finishes this one.
        record.performClick()
        assertFalse(fragment.isRecording())
        assertEquals(DualScreenRecordActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cameraOpenedAfterThePauseIsClosed() {
        val controller = Robolectric.buildActivity(RecordActivity::class.java).create().start()
        // The posted pause is queued ahead of anything resume() queues, so idle() runs it first;
        // the device opened afterwards must end up closed.
        Handler(Looper.getMainLooper()).post { controller.pause() } // the screen is left before the camera has opened
        controller.resume()
        idle()
        // The last device handed out by Robolectric's camera manager is read by reflection and
        // checked to be closed.
        val camera = ReflectionHelpers.getStaticField<CameraDevice>(ShadowCameraManager::class.java, "lastDevice")
        assertTrue(ReflectionHelpers.callInstanceMethod<Boolean>(camera, "isClosed"))
    }

    @Test
    fun secondClipIsRecordedOverTheFirstThenPreviewed() {
        // The first clip lasts 4000 ms and holds the bytes A then B.
        val first = clip(FilePaths.getFirstFile(app), 4000, "A", "B")
        val activity = Robolectric.buildActivity(DualScreenRecordActivity::class.java).setup().get()
        idle()
        val dual = shown(activity) as DualVideoFragment
        val firstPlayer = surface(dual.requireView().findViewById(R.id.textureView))
        // The first clip plays in the big texture view when the screen opens.
        assertEquals(DataSource.toDataSource(first.path), played(firstPlayer))

        // switch: the camera goes big, the first clip small
        dual.requireView().findViewById<View>(R.id.fabSwitch).performClick()
        idle()
        // After the switch, the same id names the view now inside the small container, and that
        // view gets a new player.
        val small = dual.requireView().findViewById<TextureView>(R.id.textureView)
        assertEquals(R.id.clSmallTextureView, (small.parent as View).id)
        val player = surface(small)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstPlayer).state) // released with its view

        // volume: mute, and the icon follows the volume
        val audio = app.getSystemService(AudioManager::class.java)
        val volume = dual.requireView().findViewById<View>(R.id.fabVolume)
        volume.performClick()
        // The volume button mutes the music stream and shows the mute icon.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertEquals(R.drawable.ic_mute, drawable(volume))
        // Raising the volume to 5 and sending the volume-changed broadcast makes the icon switch
        // back to the volume one.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        idle()
        assertEquals(R.drawable.ic_volume, drawable(volume))

        // record: the first clip plays while the front camera records; stop: the preview
        val start = dual.requireView().findViewById<View>(R.id.fabStart)
        // Starting plays the first clip alongside the recording and hides the switch button.
        start.performClick()
        idle()
        assertTrue(dual.isRecording())
        assertTrue(player.isPlaying)
        assertEquals(View.GONE, dual.requireView().findViewById<View>(R.id.fabSwitch).visibility)
        start.performClick()
        idle()
        assertFalse(dual.isRecording())
        // Stopping opens the preview for the first clip's path and releases the small view's
        // player.
        assertEquals(first.path, (shown(activity) as VideoPreviewFragment).filePath)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    /**
     * Sets up both clips, starts and stops recording with two presses and drains the looper so the
     * preview fragment is shown, then returns the activity and the preview's view.
     */
    private fun preview(): Pair<DualScreenRecordActivity, View> {
        clip(FilePaths.getFirstFile(app), 4000, "first picture", "first sound")
        // The second clip lasts 65000 ms; its file holds second picture then second sound, 26
        // bytes in all.
        clip(FilePaths.getSecondFile(app), 65000, "second picture", "second sound")
        val activity = Robolectric.buildActivity(DualScreenRecordActivity::class.java).setup().get()
        idle()
        val start = shown(activity).requireView().findViewById<View>(R.id.fabStart)
        start.performClick()
        start.performClick()
        idle()
        return activity to shown(activity).requireView()
    }

    @Test
    fun previewPlaysBothClipsAndShowsTheirDetails() {
        val (activity, view) = preview()
        // Two surfaces give two players: the first clip plays big and the second small.
        val big = surface(view.findViewById(R.id.textureView))
        val small = surface(view.findViewById(R.id.textureSmallView))
        assertEquals(DataSource.toDataSource(FilePaths.getFirstFilePath(app)), played(big))
        assertEquals(DataSource.toDataSource(FilePaths.getSecondFilePath(app)), played(small))
        // Play starts both players and hides the input row.
        view.findViewById<View>(R.id.tvPlay).performClick()
        assertTrue(big.isPlaying && small.isPlaying)
        assertEquals(View.GONE, view.findViewById<View>(R.id.llInput).visibility)

        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        // The 65000 ms of the second clip are 65 s, that is one minute and five seconds, shown as
        // 1:05.
        assertEquals("1:05", text(R.id.tvPlay))
        assertEquals(app.getString(R.string.output_file), text(R.id.tvFileName))
        // The created date is today's, formatted the same way as the app formats it.
        assertEquals(DateFormatter.format(Date()), text(R.id.tvCreatedDate))
        // The 26 matches the second clip's file: 14 bytes of picture plus 12 bytes of sound.
        assertEquals("26 B", text(R.id.tvSize))
        // The info icon shows the menu card, and close hides it again.
        view.findViewById<View>(R.id.ivInfo).performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.cvMenu).visibility)
        view.findViewById<View>(R.id.ivClose).performClick()
        assertEquals(View.GONE, view.findViewById<View>(R.id.cvMenu).visibility)

        // Retake returns to the two-clip fragment, and both preview players end.
        view.findViewById<View>(R.id.tvRetake).performClick()
        idle()
        assertTrue(shown(activity) is DualVideoFragment)
        assertTrue(listOf(big, small).all { shadowOf(it).state == ShadowMediaPlayer.State.END }) // the preview's players stop with it
    }

    @Test
    fun uploadNeedsATitleThenMergesAndPostsBothClips() {
        // A signed-in user is needed so that the post is stored under that user's uid on the
        // server.
        val user = signIn()
        val (activity, view) = preview()
        // An empty title is refused with a toast, and nothing is enqueued.
        view.findViewById<View>(R.id.tvUpload).performClick()
        assertEquals(app.getString(R.string.enter_valid_title), ShadowToast.getTextOfLatestToast())
        assertTrue(WorkKeepingScheduler.work.isEmpty())

        view.findViewById<EditText>(R.id.etTitle).setText("Two clips")
        view.findViewById<View>(R.id.tvUpload).performClick()
        // With a title, the activity finishes and the merge job is the first job enqueued.
        assertTrue(activity.isFinishing)
        val merge = runWork()
        assertEquals(MergeUploadService::class.java.name, merge.component!!.className)
        assertEquals("Two clips", merge.getStringExtra("postTitle"))
        assertEquals(FilePaths.getFirstFilePath(app), merge.getStringExtra("currentFile"))
        // The merge intent carries the title and the first clip's path, and no type extra.
        assertNull(merge.getStringExtra("type"))

        // The merge writes both clips' tracks one after the other: first picture, first sound,
        // second picture, second sound, that is 24 plus 26 = 50 bytes.
        val merged = "first picturefirst soundsecond picturesecond sound"
        assertEquals(merged, FilePaths.getOutputFile(app).readText())
        // The second enqueued job uploads the output, and the upload is finished once the output
        // file is gone.
        runWork()
        waitFor { !FilePaths.getOutputFile(app).exists() }
        // Exactly one post is stored for the user: it has the title, the 50-byte size and a
        // duration of 65000 ms, which is the second clip's length.
        val post = synchronized(server) { server.posts[user.uid]!!.single() }
        assertEquals("Two clips", post.title)
        assertEquals(merged.length.toLong(), post.size)
        assertEquals(65000L, post.duration)
        // The uploaded file is found by the post's file name under the s3_folder directory, and
        // its text must equal the merged text.
        val stored = File(System.getProperty("s3_folder")!!).walk().single { it.name == post.fileName }
        assertEquals(merged, stored.readText())
    }
}
