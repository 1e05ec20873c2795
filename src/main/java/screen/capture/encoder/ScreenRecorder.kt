/*
 * videoConfig and dstPath must be set before record(), which starts a fresh HandlerThread and
 * posts MSG_START. start() builds the projection, muxer, encoders and virtual display, then
 * MSG_DRAIN repeats every 10 ms to feed microphone PCM and move encoded samples into the muxer.
 * stop(), from any thread, raises the volatile stopping flag and posts MSG_STOP, which ends the
 * video input, drains to end of stream and releases everything; an exception in any message
 * handler leads to the same release. Apart from stopping and the resets in record(), the recording
 * state is only touched on the recorder thread.
 */
package screen.capture.encoder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import java.nio.ByteBuffer

/*
    Records the screen into an mp4 at dstPath: the MediaProjection granted by the capture intent mirrors the
    screen onto a VirtualDisplay whose surface is the video encoder's input; the microphone (usingMic) goes through
    AudioRecord into the audio encoder; both tracks are written by a MediaMuxer. The work runs on its own thread.
 */
class ScreenRecorder(context: Context, private val data: Intent) : WeakHandler.MessageListener {

    companion object {
        private const val TAG = "ScreenRecorder"
        private const val MSG_START = 0
        private const val MSG_DRAIN = 1
        private const val MSG_STOP = 2

        /**
         * The caller must pass the result Intent from this request to the constructor as data.
         */
        fun requestCaptureIntent(activity: Activity, requestCode: Int) {
            val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            activity.startActivityForResult(manager.createScreenCaptureIntent(), requestCode)
        }
    }

    /**
     * The application context keeps the recorder from holding on to an Activity.
     */
    private val context: Context = context.applicationContext

    /**
     * If this or dstPath is unset when start runs, the exception is caught in handleMessage,
     * logged, and everything is released.
     */
    lateinit var videoConfig: VideoEncoderConfig
    var audioConfig: AudioEncoderConfig = AudioEncoderConfig.create()
    var usingMic = true
    lateinit var dstPath: String

    private var thread: HandlerThread? = null
    private var handler: WeakHandler? = null
    @Volatile
    private var stopping = false

    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var videoEncoder: MediaCodec? = null
    private var audioEncoder: MediaCodec? = null
    private var audioRecord: AudioRecord? = null
    /**
     * Each feed reads at most this many bytes; the AudioRecord buffer is twice this size.
     */
    private var audioReadSize = 0
    private var audioEnded = false
    private var muxer: MediaMuxer? = null
    private var muxerStarted = false
    private var videoTrack = -1
    private var audioTrack = -1
    // Samples that come out before the muxer knows every track
    private val pending = ArrayList<Triple<Boolean, ByteBuffer, MediaCodec.BufferInfo>>()

    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            // A projection ended from outside takes the same path as stop().
            stop()
        }
    }

    /**
     * Each call resets the per-run flags and track indices and starts a new thread and handler.
     */
    fun record() {
        stopping = false
        audioEnded = false
        videoTrack = -1
        audioTrack = -1
        val recorderThread = HandlerThread(TAG)
        recorderThread.start()
        thread = recorderThread
        handler = WeakHandler(recorderThread.looper, this)
        handler?.sendEmptyMessage(MSG_START)
    }

    fun stop() {
        stopping = true
        handler?.sendEmptyMessage(MSG_STOP)
    }

    override fun handleMessage(msg: Message) {
        // Any exception releases every resource, which also quits the thread.
        try {
            when (msg.what) {
                MSG_START -> start()
                MSG_DRAIN -> drain()
                MSG_STOP -> {
                    // End the video input; the last drain waits for each encoder's end of stream
                    videoEncoder?.signalEndOfInputStream()
                    drain()
                    release()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Screen recording failed", e)
            release()
        }
    }

    private fun start() {
        val manager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // A data Intent that grants no projection makes this return null, which is turned into an
        // exception here.
        val mediaProjection = manager.getMediaProjection(Activity.RESULT_OK, data)
            ?: throw IllegalStateException("No screen capture permission")
        projection = mediaProjection
        // The callback runs through the recorder's handler, so onStop arrives on the recorder
        // thread.
        mediaProjection.registerCallback(projectionCallback, handler)

        // The muxer is created now but started only once the track formats are known, in
        // startMuxerWhenReady.
        muxer = MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

        val video = videoConfig.createCodec()
        videoEncoder = video
        video.configure(videoConfig.format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // MediaCodec allows createInputSurface only after configure and before start.
        val inputSurface = video.createInputSurface()
        video.start()

        if (usingMic) {
            audioReadSize = AudioRecord.getMinBufferSize(audioConfig.sampleRate, audioConfig.channelMask, AudioFormat.ENCODING_PCM_16BIT)
            val record = AudioRecord(MediaRecorder.AudioSource.MIC, audioConfig.sampleRate, audioConfig.channelMask,
                AudioFormat.ENCODING_PCM_16BIT, audioReadSize * 2)
            audioRecord = record
            val audio = audioConfig.createCodec()
            audioEncoder = audio
            audio.configure(audioConfig.format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            audio.start()
            // The microphone starts after the audio encoder, so the first read has a running codec
            // to go into.
            record.startRecording()
        }

        // Created last, so screen frames reach the surface only once the video encoder is running.
        virtualDisplay = mediaProjection.createVirtualDisplay("$TAG-display", videoConfig.width, videoConfig.height,
            videoConfig.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, inputSurface, null, null)
        handler?.sendEmptyMessage(MSG_DRAIN)
    }

    private fun drain() {
        feedAudio()
        videoEncoder?.let { drainEncoder(it, true) }
        audioEncoder?.let { drainEncoder(it, false) }
        // Once stopping is set, no further drain is scheduled; MSG_STOP does the final drain.
        if (!stopping) handler?.sendEmptyMessageDelayed(MSG_DRAIN, 10)
    }

    // Moves one read of microphone PCM into the audio encoder; the last one ends the stream
    private fun feedAudio() {
        val record = audioRecord ?: return
        val encoder = audioEncoder ?: return
        // After the end-of-stream buffer has been queued, the encoder takes no more input.
        if (audioEnded) return
        val index = encoder.dequeueInputBuffer(0)
        // No free input buffer right now; the next drain tries again.
        if (index < 0) return
        val buffer = encoder.getInputBuffer(index)!!
        buffer.clear()
        // Reads up to the smaller of the free space and audioReadSize; for example, 4096 free and
        // 2048 allowed reads at most 2048 bytes.
        val read = record.read(buffer, minOf(buffer.remaining(), audioReadSize))
        // The first read taken after stop() carries the end-of-stream flag.
        audioEnded = stopping
        // A negative read (an error code) is queued as zero bytes; the timestamp is in
        // microseconds.
        encoder.queueInputBuffer(index, 0, maxOf(read, 0), System.nanoTime() / 1000,
            if (audioEnded) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
    }

    private fun drainEncoder(encoder: MediaCodec, isVideo: Boolean) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            // While stopping, wait for the encoder's last buffers (up to 100 ms each) instead of taking only those ready
            val index = encoder.dequeueOutputBuffer(info, if (stopping) 100_000L else 0L)
            // Each encoder reports its output format once, before its first data, and that format
            // becomes the muxer track.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val track = muxer!!.addTrack(encoder.outputFormat)
                if (isVideo) videoTrack = track else audioTrack = track
                startMuxerWhenReady()
            } else if (index >= 0) {
                // Codec-config buffers are not written, since their data comes with the format
                // given to addTrack.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                    writeSample(isVideo, encoder.getOutputBuffer(index)!!, info)
                }
                encoder.releaseOutputBuffer(index, false)
                // End of stream ends this encoder's drain; otherwise the loop runs until the
                // encoder has nothing ready.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            } else {
                return
            }
        }
    }

    private fun writeSample(isVideo: Boolean, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Narrows the buffer to this sample's bytes.
        buffer.position(info.offset)
        buffer.limit(info.offset + info.size)
        if (muxerStarted) {
            muxer!!.writeSampleData(if (isVideo) videoTrack else audioTrack, buffer, info)
        } else {
            // The codec reuses its buffer after releaseOutputBuffer, so the bytes are copied and
            // their info is rebased to offset 0.
            val copy = ByteBuffer.allocate(info.size)
            copy.put(buffer)
            copy.flip()
            val copyInfo = MediaCodec.BufferInfo()
            copyInfo.set(0, info.size, info.presentationTimeUs, info.flags)
            pending.add(Triple(isVideo, copy, copyInfo))
        }
    }

    private fun startMuxerWhenReady() {
        // Waits for the video track and, if there is an audio encoder, the audio track as well.
        // For example, video arriving first gives videoTrack 0 and audioTrack -1, so this returns,
        // and the audio format's call starts the muxer.
        if (videoTrack < 0 || (audioEncoder != null && audioTrack < 0)) return
        muxer!!.start()
        muxerStarted = true
        // The held samples are written in the order they came out.
        for ((isVideo, buffer, info) in pending) {
            muxer!!.writeSampleData(if (isVideo) videoTrack else audioTrack, buffer, info)
        }
        pending.clear()
    }

    /**
     * Each step is wrapped in quietly, so one failure does not skip the rest; the display goes
     * before the encoder whose surface it fills, and the muxer is stopped only if it was started.
     */
    private fun release() {
        // Set so that no drain reschedules itself after release.
        stopping = true
        quietly { virtualDisplay?.release() }
        quietly { projection?.unregisterCallback(projectionCallback) }
        quietly { projection?.stop() }
        quietly { audioRecord?.stop() }
        quietly { audioRecord?.release() }
        quietly { videoEncoder?.stop() }
        quietly { videoEncoder?.release() }
        quietly { audioEncoder?.stop() }
        quietly { audioEncoder?.release() }
        quietly { if (muxerStarted) muxer?.stop() }
        quietly { muxer?.release() }
        virtualDisplay = null
        projection = null
        audioRecord = null
        videoEncoder = null
        audioEncoder = null
        muxer = null
        muxerStarted = false
        pending.clear()
        thread?.quitSafely()
    }

    /**
     * Failures are logged as warnings and never thrown.
     */
    private inline fun quietly(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Log.w(TAG, "Release failed", e)
        }
    }
}
