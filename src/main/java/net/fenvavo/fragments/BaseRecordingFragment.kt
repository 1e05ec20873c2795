/*
 * onResume opens the chosen camera through CameraManager, and the preview starts once both the
 * device (stateCallback) and the view's SurfaceTexture are ready, whichever comes last.
 * startRecording swaps the preview session for one that feeds the MediaRecorder surface and the
 * preview. stopRecording tears that session down and brings the preview back. cameraDevice,
 * captureSession, mediaRecorder and recording are shared by these paths, and the camera callbacks
 * are delivered on the main looper. onPause stops any recording first and then closes the session
 * and the device.
 */
package net.fenvavo.fragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import java.io.File
import java.io.IOException

import net.fenvavo.R
import net.fenvavo.views.CompareSizesByArea
import net.fenvavo.views.ScreenFitTextureView

/*
    Records the camera (camera2 + MediaRecorder) into getOutputDirectory(), with a preview in the layout's
    texture view: textureView for the first clip (mode 0, back camera), textureSmallView for the second
    (mode 1, front camera). The camera is open while the fragment is resumed.
 */
abstract class BaseRecordingFragment : Fragment() {

    /**
     * 0 selects the first camera id and R.id.textureView; any other value selects the last camera
     * id and R.id.textureSmallView.
     */
    abstract fun getMode(): Int

    /**
     * The path is passed straight to MediaRecorder.setOutputFile, so it is the file that gets
     * written.
     */
    abstract fun getOutputDirectory(): File

    /**
     * Called at the end of onViewCreated, after the preview view and its listener are set.
     */
    abstract fun onViewReady(view: View, savedInstanceState: Bundle?)

    private var previewView: ScreenFitTextureView? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Kept when the camera reports no MediaRecorder size within 1920x1080; otherwise openCamera
     * replaces it.
     */
    private var videoSize = Size(1280, 720)
    /**
     * Degrees read from the camera characteristics, passed to setOrientationHint when recording.
     */
    private var sensorOrientation = 0
    /**
     * Set once the record session has been requested, not when frames start; while it is true,
     * startPreview does nothing.
     */
    private var recording = false

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            if (!isResumed) {
                // Paused before the camera opened: onPause had nothing to close
                camera.close()
                return
            }
            // The preview starts here only if the texture already exists; otherwise
            // onSurfaceTextureAvailable starts it.
            cameraDevice = camera
            startPreview()
        }

        // The device is dropped, and nothing reopens it until the next onResume.
        override fun onDisconnected(camera: CameraDevice) {
            camera.close()
            cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            camera.close()
            cameraDevice = null
        }
    }

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            // Covers a texture that arrives after the camera; if the camera is not open yet,
            // startPreview returns early.
            startPreview()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

        // Returning true lets the TextureView release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        previewView = view.findViewById(if (getMode() == 0) R.id.textureView else R.id.textureSmallView)
        previewView?.surfaceTextureListener = surfaceTextureListener
        onViewReady(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        openCamera()
    }

    override fun onPause() {
        // The recorder is stopped and released while the camera still exists; closeCamera then
        // closes the session and the device.
        stopRecording()
        closeCamera()
        super.onPause()
    }

    fun isRecording() = recording

    private fun openCamera() {
        // A fragment without a context (detached) opens nothing.
        val context = context ?: return
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraIds = manager.cameraIdList
            // An empty camera list returns here, with no camera and no preview.
            val cameraId = (if (getMode() == 0) cameraIds.firstOrNull() else cameraIds.lastOrNull()) ?: return
            val characteristics = manager.getCameraCharacteristics(cameraId)
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            // Sizes over 1920x1080 are dropped, for example 3840x2160, and the maximum of the rest
            // by CompareSizesByArea becomes videoSize; with no sizes left, the previous value
            // stays.
            characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(MediaRecorder::class.java)
                ?.filter { it.width <= 1920 && it.height <= 1080 }
                ?.maxWithOrNull(CompareSizesByArea())
                ?.let { videoSize = it }
            // In landscape the view ratio is, for example, 1920:1080; in portrait it is swapped to
            // 1080:1920 so the view is tall.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                previewView?.setAspectRatio(videoSize.width, videoSize.height)
            } else {
                previewView?.setAspectRatio(videoSize.height, videoSize.width)
            }
            // Without the CAMERA permission, the size and ratio are still set, but the camera is
            // not opened and no permission is requested here.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            // A null handler makes camera2 deliver stateCallback on this thread's looper.
            manager.openCamera(cameraId, stateCallback, null)
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    private fun closeCamera() {
        // The session is closed before the device it belongs to.
        closeCaptureSession()
        cameraDevice?.close()
        cameraDevice = null
    }

    private fun closeCaptureSession() {
        captureSession?.close()
        captureSession = null
    }

    /**
     * Each call wraps the texture in a new Surface whose buffers match videoSize, so the preview
     * frames have the recording size.
     */
    private fun previewSurface(): Surface? {
        val texture = previewView?.surfaceTexture ?: return null
        texture.setDefaultBufferSize(videoSize.width, videoSize.height)
        return Surface(texture)
    }

    // Shows the camera in the preview view while not recording
    private fun startPreview() {
        val camera = cameraDevice ?: return
        // While recording, the session belongs to startRecording; replacing it would cut off the
        // recorder's input.
        if (recording) return
        val surface = previewSurface() ?: return
        try {
            // The old session is closed and cleared, so captureSession only ever holds the one
            // stored in onConfigured.
            closeCaptureSession()
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            builder.addTarget(surface)
            camera.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    captureSession = session
                    // The repeating request keeps frames flowing to the preview until the session
                    // is closed.
                    session.setRepeatingRequest(builder.build(), null, null)
                }

                // If configuration fails, there is no preview and captureSession stays null.
                override fun onConfigureFailed(session: CameraCaptureSession) {}
            }, Handler(Looper.getMainLooper()))
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * With no open camera this does nothing. The recorder is set up in MediaRecorder's required
     * order (sources, then output format, then file and encoders) and prepared, then a record
     * session is requested; recorder.start waits for that session.
     */
    fun startRecording() {
        val camera = cameraDevice ?: return
        val recorder = MediaRecorder()
        try {
            // The preview session is released first, so the device can take the record session.
            closeCaptureSession()
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setOutputFile(getOutputDirectory().path)
            recorder.setVideoEncodingBitRate(10000000)
            recorder.setVideoFrameRate(30)
            recorder.setVideoSize(videoSize.width, videoSize.height)
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // For example, a sensor orientation of 90 tags the mp4 to be shown rotated 90 degrees.
            recorder.setOrientationHint(sensorOrientation)
            recorder.prepare()
            // Stored before the session exists, so the session callbacks can check by identity
            // that this recording is still current.
            mediaRecorder = recorder

            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            // The recorder's input surface exists only after prepare.
            val surfaces = arrayListOf(recorder.surface)
            // Without a preview texture, the clip is still recorded with the recorder surface
            // alone.
            previewSurface()?.let { surfaces.add(it) }
            surfaces.forEach { builder.addTarget(it) }
            camera.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    if (mediaRecorder !== recorder) {
                        // Stopped before the camera was ready
                        session.close()
                        return
                    }
                    captureSession = session
                    session.setRepeatingRequest(builder.build(), null, null)
                    // Started only now, once the camera is sending frames to its surface.
                    recorder.start()
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    // The identity check keeps a late failure from stopping a newer recording.
                    if (mediaRecorder === recorder) stopRecording()
                }
            }, Handler(Looper.getMainLooper()))
            // Skipped when prepare or createCaptureSession throws, which leads to the cleanup
            // below.
            recording = true
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        if (!recording) {
            // Preparing or the session failed: free the recorder and show the preview again
            recorder.release()
            mediaRecorder = null
            startPreview()
        }
    }

    fun stopRecording() {
        // Does nothing when idle, so onPause can always call it.
        if (!recording) return
        recording = false
        closeCaptureSession()
        mediaRecorder?.let {
            try {
                it.stop()
            } catch (e: RuntimeException) {
                // Stopped before any frame arrived: no clip, as MediaRecorder documents
                e.printStackTrace()
            }
            it.release()
        }
        // Cleared so that a late onConfigured for this recorder sees the mismatch and closes its
        // session.
        mediaRecorder = null
        startPreview()
    }
}
