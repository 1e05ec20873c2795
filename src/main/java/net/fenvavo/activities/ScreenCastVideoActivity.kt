/*
 * Shows the recorded screen-cast file stored at the output path for review, and lets the user play
 * it, retake it or upload it. onCreate reads the file's size and duration once into fileSize and
 * durationMs, which feed both the display and the upload intent. An upload goes through
 * checkStorageAndUpload, which fetches the subscription and compares the plan's storage limit with
 * the size already reserved for uploads plus this file. Only then does startUpload hand the work
 * to UploadService. While the video plays the details panels are hidden, and a one-second timer
 * brings them back once playback stops.
 */
package net.fenvavo.activities

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.net.toUri
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.devbrackets.android.exomedia.listener.OnCompletionListener
import com.devbrackets.android.exomedia.ui.widget.VideoView
import net.fenvavo.R
import net.fenvavo.api.ApiClient
import net.fenvavo.api.enqueueWith
import net.fenvavo.api.onFailure
import net.fenvavo.api.onSuccess
import net.fenvavo.services.UploadService
import net.fenvavo.util.BackgroundTask
import net.fenvavo.util.DateFormatter
import net.fenvavo.util.FilePaths
import net.fenvavo.util.PlanType
import net.fenvavo.util.S3Uploader
import net.fenvavo.util.SubscriptionReminder
import wseemann.media.FFmpegMediaMetadataRetriever
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

class ScreenCastVideoActivity : BaseActivity(), View.OnClickListener {

    /**
     * Byte length of the output file, set in onCreate; used for the size label, the quota check
     * and the upload extras.
     */
    private var fileSize: Long = 0L
    /**
     * Duration in milliseconds from getVideoDuration; 0 when no reader could get it.
     */
    private var durationMs: Long = 0L
    /**
     * Polling timer created on each play tap; cancelled once playback is seen to stop or complete.
     */
    private var playbackTimer: CountDownTimer? = null

    /**
     * Formats a byte count with 1024-based units and one decimal place.
     */
    private fun formatSize(bytes: Long?): String {
        if (bytes == null) return "0 MB"
        if (bytes < 1024L) return "$bytes B"
        // 63 minus the leading zeros is the index of the highest set bit, and dividing by 10 picks
        // the unit, since each unit is 2^10 larger. For 1,572,864 bytes the top bit is 20, giving
        // group 2, so 1,572,864 / 2^20 = 1.5 and the result is "1.5 MB". Values under 1024 return
        // early, so group 0 (the blank character) is not used here.
        val digitGroups = (63 - java.lang.Long.numberOfLeadingZeros(bytes)) / 10
        return String.format("%.1f %sB", bytes.toDouble() / (1L shl (digitGroups * 10)), " KMGTPE"[digitGroups])
    }

    /**
     * Tries three readers in turn and returns the first duration one of them yields, in
     * milliseconds. Each reader's exceptions are swallowed so the next one runs, and 0 is returned
     * if all three fail.
     */
    private fun getVideoDuration(videoUri: Uri): Long {
        try {
            val mediaPlayer = MediaPlayer.create(this, videoUri)
            val duration = mediaPlayer.duration
            mediaPlayer.release()
            return duration.toLong()
        } catch (e: Exception) {
        }

        // Second attempt: the platform metadata retriever, released on both the success and the
        // failure path.
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(this, videoUri)
            val duration =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLong()
            mediaMetadataRetriever.release()
            // A missing duration key throws here, which falls through to the FFmpeg reader.
            return duration!!
        } catch (e: Exception) {
            mediaMetadataRetriever.release()
        }

        try {
            val mediaMetadataRetriever = FFmpegMediaMetadataRetriever()
            // The last attempt reads by file path rather than through the content resolver, so it
            // needs a Uri that has a path.
            mediaMetadataRetriever.setDataSource(videoUri.path)
            return mediaMetadataRetriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION)
                .toLong().also { mediaMetadataRetriever.release() }
        } catch (e: Exception) {}

        return 0L
    }

    /**
     * Rejects a blank title. Otherwise it asks the server for the subscription and decides in a
     * background task whether the upload fits the plan's storage.
     */
    private fun checkStorageAndUpload() {
        val title = findViewById<AppCompatEditText>(R.id.etTitle).text.toString()
        if (title.trim().isBlank()) {
            showToast(R.string.enter_valid_title)
        } else {
            showLoading()
            ApiClient.service
                .getSubscription()
                .enqueueWith {
                    onSuccess {
                        if (isSuccessful && body() != null) {
                            body()!!.apply {
                                if (success) {
                                    // Days left in a 30-day window that starts at the storage
                                    // creation time, or at now when there is none. Created 10 days
                                    // ago gives 29 - 10 = 19.
                                    val daysRemaining =
                                        (storage?.createdDateTime?.time ?: Date().time).let { createdDateTime ->
                                            Date().time - createdDateTime
                                        }.let { z ->
                                            29L - TimeUnit.MILLISECONDS.toDays(z)
                                        }
                                    BackgroundTask {
                                        try {
                                            // Plan limit in GiB: SOLO is 30 and GROWTH is 100. Any
                                            // other plan gets 100, or 0 when daysRemaining is 30
                                            // or more.
                                            val maximumValue: Long = when {
                                                data?.type == PlanType.SOLO -> 30L
                                                data?.type == PlanType.GROWTH -> 100L
                                                else -> if (daysRemaining >= 30L) {
                                                    0L
                                                } else {
                                                    100L
                                                }
                                            }
                                            // Sizes are converted to GiB and multiplied by 100,
                                            // the same scale as maximumValue * 100, so the
                                            // comparison is in hundredths of a GiB.
                                            val uploadReservedStorageSize =
                                                S3Uploader.totalPostSize(this@ScreenCastVideoActivity)
                                                    .toDouble() / (1024 * 1024 * 1024).toDouble() * 100

                                            // Example: a SOLO limit of 3000, 5 GiB already
                                            // reserved (500) and a 0.5 GiB file (50) leave 2450,
                                            // so the upload starts.
                                            val remainingMaximumStorageSize =
                                                (maximumValue * 100) - (uploadReservedStorageSize + (fileSize.toDouble() / (1024 * 1024 * 1024).toDouble() * 100))

                                            dismissLoading()
                                            // Uploading this file would exceed the plan's storage quota
                                            if (remainingMaximumStorageSize < 0) {
                                                // When the upload would go over the quota, the
                                                // subscription reminder runs instead of the upload.
                                                SubscriptionReminder.checkSubscriptionExpiry(
                                                    this@ScreenCastVideoActivity
                                                )
                                            } else {
                                                startUpload()
                                            }
                                        } catch (e: Exception) {
                                        }
                                    }
                                        .execute()
                                }
                            }
                        }
                    }

                    // A failed call only shows a toast; nothing is uploaded.
                    onFailure {
                        showToast(R.string.unable_to_fetch_subscription)
                    }
                }
        }
    }

    /**
     * Passes the title, size and duration to UploadService as extras and closes this screen, so
     * the upload goes on without this activity.
     */
    private fun startUpload() {
        try {
            val title = findViewById<AppCompatEditText>(R.id.etTitle).text.toString()
            val intent = Intent(this, UploadService::class.java).apply {
                putExtra("postTitle", title)
                putExtra("fileSize", fileSize)
                putExtra("timeInMilliseconds", durationMs)
            }
            UploadService.enqueueWork(this, intent)
            finish()
        } catch (e: java.lang.Exception) {
            showToastMessage(e.message)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivInfo,
            R.id.ivClose -> {
                // Toggles the menu card. The animation is chosen from the visibility before the
                // flip, so a shown menu slides down and a hidden one slides up.
                val menu = findViewById<CardView>(R.id.cvMenu)
                val animation = if (menu.isVisible) {
                    AnimationUtils.loadAnimation(this, R.anim.slide_down)
                } else {
                    AnimationUtils.loadAnimation(this, R.anim.slide_up)
                }
                findViewById<CardView>(R.id.cvMenu).startAnimation(animation)
                menu.visibility = if (menu.isVisible) View.GONE else View.VISIBLE
            }

            // Hides the preview image and the input and details panels, then plays the output file
            // in the video view.
            R.id.tvPlay -> {
                findViewById<ImageView>(R.id.ivImage).visibility = View.GONE
                val path = FilePaths.getOutputFilePath(this)
                findViewById<VideoView>(R.id.exoVideoView)
                    ?.setMedia(path.toUri())
                findViewById<VideoView>(R.id.exoVideoView).start()
                findViewById<LinearLayout>(R.id.llInput).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llDetails).visibility = View.GONE
                // Brings the panels back when the video plays to its end.
                findViewById<VideoView>(R.id.exoVideoView).setOnCompletionListener(object : OnCompletionListener {
                    override fun onCompletion() {
                        findViewById<LinearLayout>(R.id.llInput).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llDetails).visibility = View.VISIBLE
                        playbackTimer?.cancel()
                    }
                })

                // Checks every second whether playback has stopped for any other reason, such as a
                // pause, and then brings the panels back. With Long.MAX_VALUE as its length, the
                // timer runs until it is cancelled.
                playbackTimer = object : CountDownTimer(Long.MAX_VALUE, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        if (!findViewById<VideoView>(R.id.exoVideoView).isPlaying) {
                            findViewById<LinearLayout>(R.id.llInput).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.llDetails).visibility = View.VISIBLE
                            playbackTimer?.cancel()
                        }
                    }

                    override fun onFinish() {}
                }
                playbackTimer?.start()
            }

            // Retake goes back to HomeActivity and closes this screen.
            R.id.tvRetake -> {
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            }

            // Upload first runs the title and storage checks.
            R.id.tvUpload -> {
                checkStorageAndUpload()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen_cast_video)
        findViewById<AppCompatTextView>(R.id.tvPlay).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvRetake).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvUpload).setOnClickListener(this)

        // The same output path gives the size, duration and preview here, and is used again later
        // for playback.
        val file = File(FilePaths.getOutputFilePath(this))
        findViewById<AppCompatTextView>(R.id.tvFileName).text =
            getString(R.string.output_file)
        findViewById<AppCompatTextView>(R.id.tvCreatedDate).text =
            DateFormatter.format(Date())
        fileSize = file.length()
        findViewById<AppCompatTextView>(R.id.tvSize).text =
            formatSize(fileSize)

        val uri = file.absolutePath.toUri()
        durationMs = getVideoDuration(uri)

        // Shows the duration as minutes and zero-padded seconds: 125,000 ms gives 2 minutes and
        // 125 - 120 = 5 seconds, so "2:05".
        String.format(
            "%d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(durationMs),
            TimeUnit.MILLISECONDS.toSeconds(durationMs) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(durationMs)
            )
        ).let { duration ->
            findViewById<AppCompatTextView>(R.id.tvPlay).text =
                duration
        }

        findViewById<AppCompatTextView>(R.id.ivInfo).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
        // Glide renders the file into the preview image shown before playback.
        Glide.with(this)
            .load(file)
            .into(findViewById<ImageView>(R.id.ivImage))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the player held by the video view.
        findViewById<VideoView>(R.id.exoVideoView)?.release()
    }

    /**
     * On M and below, playback pauses as soon as the activity loses focus. On newer versions it
     * pauses only in onStop, so it keeps playing while the activity is still visible, for example
     * in multi-window mode.
     */
    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            findViewById<VideoView>(R.id.exoVideoView)?.pause()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            findViewById<VideoView>(R.id.exoVideoView)?.pause()
        }
    }
}
