/*
 * Background job that joins the clip named in the intent with a second stored clip into one MP4
 * output file, then queues UploadService with the post title, that file's size and the
 * timeInMilliseconds value. onHandleWork copies the extras into fields, runs merge synchronously,
 * and only after merge returns enqueues the upload job. onCreate sets the notification helper
 * before any work is handled.
 */
package net.fenvavo.services

import android.content.Context
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import androidx.core.app.JobIntentService
import java.io.File
import java.nio.ByteBuffer
import net.fenvavo.util.FilePaths
import net.fenvavo.util.NotificationHelper

class MergeUploadService : JobIntentService() {
    var notificationHelper: NotificationHelper? = null
    private var timeInMilliseconds: Long? = 0L
    private lateinit var postTitle: String
    private var currentFile: String? = null
    private var type: String? = null

    private fun clearState() {}

    override fun onHandleWork(intent: Intent) {
        postTitle = intent.getStringExtra("postTitle")
        currentFile = intent.getStringExtra("currentFile")
        timeInMilliseconds = intent.getLongExtra("timeInMilliseconds", 0)
        type = intent.getStringExtra("type")
        val output = FilePaths.getOutputFilePath(this)
        // currentFile!! throws if the "currentFile" extra is missing; the current clip is listed
        // first, so its tracks come first in the output.
        merge(listOf(currentFile!!, FilePaths.getSecondFilePath(this)), output)
        // The size is read after merge has stopped the muxer, so it is the length of the finished
        // file.
        UploadService.enqueueWork(this, Intent(this, UploadService::class.java).apply {
            putExtra("postTitle", postTitle)
            putExtra("fileSize", File(output).length())
            putExtra("timeInMilliseconds", timeInMilliseconds)
        })

        clearState()
    }

    // Writes every track of the clips (picture and sound of each) into the output file, each clip from its start
    private fun merge(clips: List<String>, output: String) {
        val muxer = MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // All tracks of all clips are added before muxer.start(), since MediaMuxer only accepts
        // addTrack before start; two clips with picture and sound each give four output tracks, 0
        // to 3.
        val tracks = clips.flatMap { clip ->
            val extractor = MediaExtractor().apply { setDataSource(clip) }
            val added = (0 until extractor.trackCount).map { Triple(clip, it, muxer.addTrack(extractor.getTrackFormat(it))) }
            extractor.release()
            added
        }
        muxer.start()
        // Holds one sample at a time; 1 shl 20 is 1,048,576 bytes.
        val buffer = ByteBuffer.allocate(1 shl 20)
        val info = MediaCodec.BufferInfo()
        for ((clip, track, outputTrack) in tracks) {
            // A fresh extractor per track, because each pass selects a single track and reads it
            // from its first sample.
            val extractor = MediaExtractor().apply { setDataSource(clip) }
            extractor.selectTrack(track)
            while (true) {
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                // readSampleData returns a negative size once the selected track has no samples
                // left.
                if (size < 0) break
                // Sample times are written unchanged, so every clip's samples keep their own
                // timestamps from zero.
                info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
                muxer.writeSampleData(outputTrack, buffer, info)
                extractor.advance()
            }
            extractor.release()
        }
        // stop() finishes the file; the output length is only read after this.
        muxer.stop()
        muxer.release()
    }

    override fun onCreate() {
        super.onCreate()
        notificationHelper = NotificationHelper(this)
    }

    companion object {

        private val notificationId = 102
        val jobId = 1

        /**
         * The value of notificationId, 102, is what is passed as this service's job id.
         */
        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, MergeUploadService::class.java, notificationId, intent)
        }
    }
}
