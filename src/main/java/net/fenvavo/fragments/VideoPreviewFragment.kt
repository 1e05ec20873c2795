/*
 * Previews a recorded video next to a second clip. The full-size texture view plays filePath, and
 * a small corner view, sized to 30% of the screen, plays the second file from FilePaths. Each
 * player is created when its texture's surface becomes available, then prepared and moved 100 ms
 * forward, and the play label starts or pauses both together. onViewCreated fills the info fields
 * with the second file's duration and size and today's date. Upload hands the title, size,
 * duration, path and source to MergeUploadService and finishes the activity, while onDestroyView
 * releases both players.
 */
package net.fenvavo.fragments

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isVisible
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.concurrent.TimeUnit
import net.fenvavo.R
import net.fenvavo.services.MergeUploadService
import net.fenvavo.util.DateFormatter
import net.fenvavo.util.FilePaths
import net.fenvavo.views.ScreenFitTextureView
import wseemann.media.FFmpegMediaMetadataRetriever

class VideoPreviewFragment : BaseFragment(), View.OnClickListener {

    /**
     * Passed unchanged to the upload service as the "type" extra.
     */
    var videoSource: String? = null
    /**
     * Plays the second file in the small view; it is created by smallTextureListener and released
     * in onDestroyView.
     */
    private var videoPlayer: MediaPlayer? = null
    /**
     * Plays filePath in the main view; it is created by textureListener.
     */
    private var sidePlayer: MediaPlayer? = null
    /**
     * Duration of the second file, shown on the play label and sent as "timeInMilliseconds".
     */
    private var durationMs: Long = 0
    /**
     * If this is still null when the view is created, it is set to the first file path from
     * FilePaths.
     */
    var filePath: String? = null

    // Tries MediaPlayer first, then MediaMetadataRetriever, then FFmpeg.
    private fun readDuration(uri: Uri): Long {
        var duration: Long = 0

        var isAvailable = true
        try {
            // MediaPlayer.create returns null when it cannot open the source, so mp.duration then
            // throws and the next reader is tried.
            val mp = MediaPlayer.create(context, uri)
            duration = mp.duration.toLong()
            mp.release()
        } catch (e: Exception) {
            isAvailable = false
        }

        if (!isAvailable) {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(context, uri)
                val value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // A missing duration key gives 0 but still counts as success, so FFmpeg is not
                // tried in that case.
                duration = (if (value != null) value.toLong() else 0L)
                mmr.release()
                isAvailable = true
            } catch (e: Exception) {
                mmr.release()
                isAvailable = false
            }
        }

        if (!isAvailable) {
            try {
                val mmr = FFmpegMediaMetadataRetriever()
                // This reader takes the URI's file path instead of going through the context.
                mmr.setDataSource(uri.path)
                val value = mmr.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION)
                mmr.release()
                // Any failure here, including a null value, is swallowed and the method returns 0.
                duration = value.toLong()
            } catch (e: Exception) {
            }
        }
        return duration
    }

    /**
     * Picks the unit from the bit length: digitGroups is floor(log2 size) / 10 and indexes "
     * KMGTPE". For 1536 bytes the highest set bit is 10, so digitGroups is 1 and the result is
     * 1536 / 1024 = "1.5 KB". Sizes under 1024, including 0, come back as plain bytes, and a null
     * size gives "0 MB". The decimal separator follows the default locale.
     */
    private fun formatSize(size: Long?): String {
        if (size == null) return "0 MB"
        val digitGroups = (63 - java.lang.Long.numberOfLeadingZeros(size)) / 10
        if (size < 1024) {
            return "$size B"
        }
        val value = size.toDouble() / (1L shl digitGroups * 10)
        return String.format("%.1f %sB", value, " KMGTPE"[digitGroups])

    }

    /**
     * Creates sidePlayer when the main texture's surface appears; onViewCreated has already run by
     * then, so filePath is filled in. Only IOException is caught.
     */
    private val textureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(
            surface: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            try {
                val surface = Surface(surface)
                sidePlayer = MediaPlayer()
                sidePlayer?.let {
                    it.setDataSource(filePath)
                    it.setSurface(surface)
                    it.prepare()
                    it.seekForward()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        override fun onSurfaceTextureSizeChanged(
            surface: SurfaceTexture,
            width: Int,
            height: Int
        ) {
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

        }


    }

    /**
     * Seeks 100 ms past the current position, which right after prepare means 100 ms in; a clip of
     * 100 ms or less stays at its start.
     */
    fun MediaPlayer.seekForward() {
        val seekInterval = 100
        val targetPos = currentPosition + seekInterval
        if (targetPos < duration) {
            seekTo(targetPos)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_video_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both listener properties were initialized during construction, so they are non-null here
        // even though smallTextureListener is declared further down.
        requireView().findViewById<ScreenFitTextureView>(R.id.textureSmallView)
            .setSurfaceTextureListener(smallTextureListener)
        requireView().findViewById<ScreenFitTextureView>(R.id.textureView)
            .setSurfaceTextureListener(textureListener)
        if (filePath == null) filePath = FilePaths.getFirstFilePath(context!!)
        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels
        // The corner view takes 30% of each screen dimension, for example 600 x 324 px on a 2000 x
        // 1080 display.
        val smallHeight = height * .3
        val smallWidth = width * .3
        val layoutParams = requireView().findViewById<CoordinatorLayout>(
            R.id.clSmallTextureView
        ).layoutParams
        layoutParams.height = smallHeight.toInt()
        layoutParams.width = smallWidth.toInt()
        requireView().findViewById<CoordinatorLayout>(R.id.clSmallTextureView).layoutParams =
            layoutParams
        val uri = Uri.fromFile(FilePaths.getSecondFile(context!!))
        durationMs = readDuration(uri)
        // These are the seconds left over after whole minutes: 125000 ms gives 2 minutes and 125 -
        // 120 = 5 seconds, shown as "2:05".
        val seconds = TimeUnit.MILLISECONDS.toSeconds(durationMs) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMs))
        val duration: String =
            String.format(
                "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(durationMs),
                seconds
            )
        requireView().findViewById<AppCompatTextView>(R.id.tvPlay).text = duration
        val videoPath: String = FilePaths.getSecondFilePath(context!!)
        val file = File(videoPath)
        requireView().findViewById<AppCompatTextView>(R.id.tvFileName).text =
            getString(R.string.output_file)
        // The created date is the current time when the view is built, not a value read from the
        // file.
        requireView().findViewById<AppCompatTextView>(R.id.tvCreatedDate).text = DateFormatter
            .format(Date())
        // File.length() is 0 for a missing file, so this then shows "0 B".
        requireView().findViewById<AppCompatTextView>(R.id.tvSize)
            .text = formatSize(file.length())
        requireView().findViewById<AppCompatTextView>(R.id.ivInfo).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tvPlay).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tvRetake).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.tvUpload).setOnClickListener(this)
    }

    override fun onDestroyView() {
        // leaving the preview (retake, upload, back) stops and frees both players
        videoPlayer?.release()
        sidePlayer?.release()
        videoPlayer = null
        sidePlayer = null
        super.onDestroyView()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivInfo, R.id.ivClose -> {
                val cardView = requireView().findViewById<CardView>(R.id.cvMenu)
                // Toggles the menu card: a visible card slides down and becomes GONE, and a hidden
                // one slides up and becomes VISIBLE. ivInfo and ivClose both toggle it.
                cardView.visibility = if (requireView().findViewById<CardView>(R.id.cvMenu)
                        .isVisible
                ) {
                    val slideDown = AnimationUtils.loadAnimation(context, R.anim.slide_down)
                    requireView().findViewById<CardView>(R.id.cvMenu).startAnimation(slideDown)
                    View.GONE
                } else {
                    val slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_up)
                    requireView().findViewById<CardView>(R.id.cvMenu).startAnimation(slideUp)
                    View.VISIBLE
                }
            }
            R.id.tvPlay -> {
                // Pauses only when both players are playing; in every other case start is called
                // on both players and the input row is hidden.
                if (videoPlayer!!.isPlaying && sidePlayer!!.isPlaying) {
                    videoPlayer?.pause()
                    sidePlayer?.pause()
                    requireView().findViewById<LinearLayout>(R.id.llInput).isVisible = true
                } else {
                    requireView().findViewById<LinearLayout>(R.id.llInput).isVisible = false
                    videoPlayer?.start()
                    sidePlayer?.start()
                }
            }
            // Popping this fragment destroys its view, which releases both players.
            R.id.tvRetake -> fragmentManager?.popBackStack()
            R.id.tvUpload -> {
                val text: String =
                    requireView().findViewById<AppCompatEditText>(R.id.etTitle).text.toString()
                // A title made only of whitespace is rejected with a toast and nothing is sent.
                if (text.trim().isBlank()) {
                    showToast(R.string.enter_valid_title)
                    return
                }
                val file: File? = FilePaths.getOutputFile(context!!)
                val title =
                    requireView().findViewById<AppCompatEditText>(R.id.etTitle).text.toString()
                val intent = Intent(
                    context,
                    MergeUploadService::class.java
                ).apply {
                    putExtra("postTitle", title)
                    // The size comes from the output file, while the duration comes from the
                    // second file.
                    putExtra("fileSize", file?.length())
                    putExtra("timeInMilliseconds", durationMs)
                    putExtra("currentFile", filePath)
                    putExtra("type", videoSource)
                }
                // The activity is finished right after the work is queued, so the rest runs in the
                // service.
                MergeUploadService.enqueueWork(context!!, intent)
                activity?.finish()
            }
        }
    }

    /**
     * Creates videoPlayer for the second file when the small texture is ready, and shows the input
     * row when its playback completes.
     */
    private val smallTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(
            surface: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            try {
                val surface = Surface(surface)
                val videoPath: String = FilePaths.getSecondFilePath(context!!)

                videoPlayer = MediaPlayer()
                videoPlayer?.let {
                    it.setDataSource(videoPath)
                    it.setSurface(surface)
                    it.prepare()
                    it.seekForward()
                }
                videoPlayer?.setOnCompletionListener(MediaPlayer.OnCompletionListener {
                    // view?. yields null once the view is destroyed, so a completion after that
                    // changes nothing.
                    view?.findViewById<LinearLayout>(R.id.llInput)?.visibility =
                        View.VISIBLE
                })
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        override fun onSurfaceTextureSizeChanged(
            surface: SurfaceTexture?,
            width: Int,
            height: Int
        ) {
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
    }
}
