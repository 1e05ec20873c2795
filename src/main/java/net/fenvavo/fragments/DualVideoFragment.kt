/*
 * Plays a finished first recording on a texture view while making a second recording in mode 1
 * into FilePaths.getSecondFile. A MediaPlayer is built whenever the texture becomes available and
 * is released with the view. The start button starts recording and playback together, and stopping
 * opens VideoPreviewFragment. The switch button rebuilds the view in the other layout by toggling
 * a flag in the arguments, then detaching and reattaching the fragment. A volume broadcast
 * receiver is registered in onStart and unregistered in onStop, and it keeps the volume button
 * icon in step with the music stream.
 */
package net.fenvavo.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import java.io.File


import net.fenvavo.R
import net.fenvavo.util.FilePaths
import net.fenvavo.util.FragmentFinder
import net.fenvavo.views.ScreenFitTextureView

class DualVideoFragment : BaseRecordingFragment(), View.OnClickListener,
    TextureView.SurfaceTextureListener {
    /**
     * The player is null before the texture is ready and after a failed prepare, so
     * mediaPlayer?.start() then does nothing.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set through setVideoPath before the view exists, or filled in onViewReady. It stays on the
     * instance, so it survives layout switches.
     */
    private var videoPath: String? = null
    /**
     * Used only to pass along to VideoPreviewFragment.
     */
    private var videoSource: String? = null
    /**
     * Read from arguments in onCreateView to choose between the two layouts, with false as the
     * default.
     */
    private var useSwitchLayout: Boolean = false
    private val viewStateKey = "VIEW_STATE"

    /**
     * onStart registers this receiver, so onViewReady must assign it first. Otherwise the lateinit
     * access throws.
     */
    private lateinit var volumeReceiver: VolumeChangedReceiver

    override fun getMode() = 1

    override fun getOutputDirectory(): File {
        return FilePaths.getSecondFile(context!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        arguments?.run {
            // The flag is read only when arguments exist. A missing key gives false, which selects
            // fragment_dual_video.
            useSwitchLayout = arguments!!.getBoolean(viewStateKey, false)
        }
        return inflater.inflate(
            if (useSwitchLayout) R.layout.fragment_switch_dual_video
            else R.layout.fragment_dual_video, container, false
        )
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.fabVolume).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.fabStart).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.fabSwitch).setOnClickListener(this)

        val textureView = requireView().findViewById<ScreenFitTextureView>(R.id.textureView)
        textureView.surfaceTextureListener = this

        // Falls back to the first recording only when no caller supplied a path.
        if (videoPath == null) videoPath = FilePaths.getFirstFilePath(context!!)

        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        // On a 1080x1920 screen the small view becomes 324 px wide and 576 px high; toInt
        // truncates any fraction.
        val height = displayMetrics.heightPixels * 0.3
        val width = displayMetrics.widthPixels * 0.3

        val layoutParams = requireView().findViewById<CoordinatorLayout>(R.id.clSmallTextureView).layoutParams
        layoutParams.height = height.toInt()
        layoutParams.width = width.toInt()
        // Assigning the layout params back makes the container request a layout at the new size.
        requireView().findViewById<CoordinatorLayout>(R.id.clSmallTextureView).layoutParams = layoutParams

        // Each new view creates a fresh receiver, and onStop unregisters whichever one is current.
        volumeReceiver = VolumeChangedReceiver()
    }

    fun setVideoPath(path: String?) {
        videoPath = path
    }

    fun setVideoSource(source: String?) {
        videoSource = source
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.fabStart -> {
                // The stop branch ends recording, opens the preview and restores the record icon.
                if (isRecording()) {
                    stopRecording()
                    showVideoPreview()
                    requireView().findViewById<ImageView>(R.id.fabStart).setImageDrawable(
                        ContextCompat.getDrawable(
                            context!!, R.drawable.ic_record
                        )
                    )
                } else {
                    // Hiding the switch once recording starts stops a layout swap mid-recording,
                    // since a swap destroys the view and its player.
                    requireView().findViewById<ImageView>(R.id.fabSwitch).visibility =
                        View.GONE
                    startRecording()
                    // Playback starts at the same moment as recording; with no prepared player
                    // only recording runs.
                    mediaPlayer?.start()
                    requireView().findViewById<ImageView>(R.id.fabStart).setImageDrawable(
                        ContextCompat.getDrawable(
                            context!!, R.drawable.ic_stop
                        )
                    )
                }
                requireView().findViewById<LinearLayout>(R.id.llHint).visibility = View.GONE
            }

            R.id.fabSwitch -> {
                // The new arguments carry the inverted flag, which onCreateView reads when the
                // view is rebuilt.
                val arguments = Bundle()
                arguments.putBoolean(viewStateKey, !useSwitchLayout)
                this.arguments = arguments
                // The detach is committed immediately, tearing down the view and releasing the
                // player. The attach, from a transaction begun earlier, is committed afterwards
                // and recreates the view in the other layout.
                fragmentManager!!.run {
                        val ft = beginTransaction()
                        beginTransaction().detach(this@DualVideoFragment).commitNow()
                        ft.attach(this@DualVideoFragment)
                        ft.commit()
                    }
            }

            R.id.fabVolume -> muteVolume()
        }
    }

    private fun muteVolume() {
        val fabVolume = requireView().findViewById<ImageView>(R.id.fabVolume)
        // The mute icon is set before the streams change; later volume broadcasts reset it from
        // the music stream level.
        fabVolume.setImageDrawable(
            ContextCompat.getDrawable(
                context!!, R.drawable.ic_mute
            )
        )
        // A null activity makes this non-null cast throw.
        val audioManager = activity?.getSystemService(
            Context.AUDIO_SERVICE
        ) as AudioManager

        val sdkVersion = Build.VERSION.SDK_INT
        // From API 23 the notification, music and system streams are muted with ADJUST_MUTE and no
        // flags. Older versions use setStreamMute on the music and system streams only.
        if (sdkVersion >= Build.VERSION_CODES.M) {
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0
            )
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0
            )
            audioManager.adjustStreamVolume(
                AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0
            )
        } else {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true)
            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true)
        }
    }

    private fun seekForward() {
        // Moves the prepared player 100 ms in, but only if that is still before the end. With a
        // 5000 ms duration it seeks to 100; with an 80 ms duration it stays at 0.
        val forwardPos = mediaPlayer!!.currentPosition + 100
        if (forwardPos < mediaPlayer!!.duration) {
            mediaPlayer?.seekTo(forwardPos)
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        try {
            // The player draws into a Surface wrapping the texture. prepare() runs synchronously
            // on this callback's thread.
            val videoSurface = Surface(surface)
            mediaPlayer = MediaPlayer()
            mediaPlayer?.run {
                setDataSource(videoPath)
                setSurface(videoSurface)
                prepare()
            }
            // Runs only after prepare succeeds, which the !! in seekForward relies on.
            seekForward()
        } catch (e: Exception) {
            e.printStackTrace()
            mediaPlayer?.release() // unreadable video: keep no unprepared player to start later
            mediaPlayer = null
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    override fun onDestroyView() {
        // the view's player goes with it; a new view (switch, back from the preview) makes its own
        mediaPlayer?.release()
        mediaPlayer = null
        super.onDestroyView()
    }

    override fun onStop() {
        // Leaving the screen ends any recording in progress. This also unregisters the receiver
        // that onStart registered.
        stopRecording()
        activity?.unregisterReceiver(volumeReceiver)
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter()
        filter.addAction("android.media.VOLUME_CHANGED_ACTION")
        activity?.registerReceiver(volumeReceiver, filter)
        // Volume changes made while stopped were never received, so the icon is refreshed on each
        // start.
        updateVolumeIcon(context)
    }

    /*
       Show whether the volume is enabled/disabled.
     */

    private fun updateVolumeIcon(context: Context?) {
        // Any exception is swallowed, including requireView throwing when no view exists, so a
        // broadcast arriving without a view leaves the icon as it is.
        try {
            if (context != null) {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                if (audioManager != null) {
                    // A music stream volume above 0 shows the volume icon; exactly 0 shows the
                    // mute icon.
                    if (audioManager.getStreamVolume(
                            AudioManager.STREAM_MUSIC
                        ) > 0
                    ) {
                        requireView().findViewById<ImageView>(R.id.fabVolume)
                            .setImageDrawable(
                                ContextCompat.getDrawable(
                                    context, R.drawable.ic_volume
                                )
                            )
                    } else {
                        requireView().findViewById<ImageView>(R.id.fabVolume)
                            .setImageDrawable(
                                ContextCompat.getDrawable(
                                    context, R.drawable.ic_mute
                                )
                            )
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /*
      This is broadcast receiver which checks if the volume changed.
     */

    inner class VolumeChangedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Uses the broadcast's context, so a null context skips the update.
            updateVolumeIcon(context)
        }
    }

    /*
         Show video preview after recording video.
       */

    fun showVideoPreview() {
        val activity = activity
        if (activity == null || activity.supportFragmentManager == null) {
            return
        }
        // Reuses a preview fragment already registered under its class name, or creates a new one.
        var videoPreviewFragment = FragmentFinder.findByTag(
            activity.supportFragmentManager,
            VideoPreviewFragment::class.java.simpleName
        ) as VideoPreviewFragment?
        if (videoPreviewFragment == null) {
            videoPreviewFragment = VideoPreviewFragment()
        }
        // The path and source are set on the fragment before the transaction commits.
        videoPreviewFragment.filePath = videoPath
        videoPreviewFragment.videoSource = videoSource
        val fragmentManagerTransaction = activity.supportFragmentManager.beginTransaction()
        fragmentManagerTransaction.replace(
            R.id.frameLayout, videoPreviewFragment, VideoPreviewFragment::class.java.simpleName
        )
        // Adding to the back stack lets Back return here, with a freshly built view and player.
        fragmentManagerTransaction.addToBackStack(null)
        fragmentManagerTransaction.commit()
    }

}
