/*
 * Runs a floating recording overlay on top of other apps: a small front-facing-first camera
 * preview, a toolbar of icons around it, a full-screen drawing layer and a poster image, all added
 * as separate windows through the WindowManager. onCreate inflates the overlay and calls
 * initViews, which builds the windows, wires gestures and either starts the first-run tip sequence
 * or binds the normal controls. A long press toggles screen recording: the first one runs a
 * countdown and then starts a ScreenRecorder, and the next stops it, tears every window down and
 * opens the video screen. Camera opening and closing share one semaphore permit, which the camera
 * state callback releases once the device is opened, disconnected or fails.
 */
package net.fenvavo.services

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.Size
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import androidx.core.view.GestureDetectorCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView

import screen.capture.encoder.AudioEncoderConfig
import screen.capture.encoder.ScreenRecorder
import screen.capture.encoder.VideoEncoderConfig

import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import net.fenvavo.R
import net.fenvavo.activities.DualScreenRecordActivity
import net.fenvavo.activities.HomeActivity
import net.fenvavo.activities.ScreenCastVideoActivity
import net.fenvavo.callbacks.CountdownOverlay
import net.fenvavo.callbacks.IntentCallback
import net.fenvavo.callbacks.Countdown
import net.fenvavo.util.FilePaths
import net.fenvavo.util.OnboardingPrefs
import net.fenvavo.util.PlanType
import net.fenvavo.util.StorageUrls
import net.fenvavo.views.CompareSizesByArea
import net.fenvavo.views.PaintView
import net.fenvavo.views.ScreenFitTextureView

/**
 * Acts as its own click listener for every toolbar icon and receives, through IntentCallback, the
 * intent later passed to stopService; touch listeners return true without calling performClick,
 * which the lint suppression covers.
 */
@SuppressLint("ClickableViewAccessibility")
class OverlayService : Service(), View.OnClickListener,
    IntentCallback {

    // WindowManager.LayoutParams: always initialized within initViews()
    private lateinit var windowLayoutParams: WindowManager.LayoutParams

    /**
     * Root of the inflated layout; showRecordTip uses it as the target of the first onboarding
     * callout.
     */
    private lateinit var rlMain: ConstraintLayout

    /**
     * Holds the preview card; its on-screen position decides which side the icons fan out to, and
     * it receives all taps, long presses and drags.
     */
    private lateinit var cameraContainer: RelativeLayout
    /**
     * Its border drawable signals the state: pink while recording, midnight after a stop.
     */
    private lateinit var viewBg: View
    /**
     * Separate overlay window pinned bottom-end that shows a poster bitmap; it is filled only when
     * recording starts and the plan or launch-count conditions in onLongPress hold.
     */
    private var posterImage: ImageView? = null
    private lateinit var ivHome: ImageView
    private lateinit var ivWrite: ImageView
    private lateinit var ivDelete: ImageView
    private lateinit var ivClose: ImageView
    private lateinit var ivVolume: ImageView
    /**
     * Card whose width and height initViews sets to 30% of the screen, and which the layoutIcons
     * methods pin to the left or right edge.
     */
    private lateinit var cvCamera: CardView
    /**
     * Full-screen drawing window, hidden until ivWrite toggles it on.
     */
    private lateinit var paintView: PaintView
    // TextureView.SurfaceTextureListener: always initialized within initViews()
    private lateinit var surfaceTextureListener: TextureView.SurfaceTextureListener
    /**
     * Camera preview surface; openCamera waits for it to become available and configureTransform
     * rotates its content.
     */
    private lateinit var textureSmallView: ScreenFitTextureView
    /**
     * Base distance for the circular icon layout; initViews derives it from the preview size and
     * the layoutIcons methods multiply it per icon.
     */
    private var iconSpacing: Double = 0.0
    /**
     * Mask layer that onRecordingStarted hides.
     */
    private lateinit var rlMask: RelativeLayout

    // Always initialized within initViews()
    private lateinit var gestureListener: GestureDetector.SimpleOnGestureListener
    /**
     * Turns raw touches on cameraContainer into the tap and long-press calls of gestureListener.
     */
    private lateinit var mGestureDetector: GestureDetectorCompat

    /**
     * Completes the lock protocol begun in openCamera: each of the three outcomes releases
     * cameraLock, so a later openCamera or closeCamera can proceed. A failed or disconnected
     * device is closed and the field cleared, which makes startPreview and setRepeatingPreview
     * return early.
     */
    private val cameraStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(cameraDevice: CameraDevice) {
            // The device must be stored before startPreview, which returns at once while
            // cameraDevice is null.
            this@OverlayService.cameraDevice = cameraDevice
            startPreview()
            cameraLock.release()
            if (null != textureSmallView) {
                // Reapplies the rotation matrix now that previewSize is known for this device.
                configureTransform(textureSmallView.width, textureSmallView.height)
            }
        }

        override fun onDisconnected(cameraDevice: CameraDevice) {
            cameraLock.release()
            cameraDevice.close()
            this@OverlayService.cameraDevice = null
        }

        override fun onError(cameraDevice: CameraDevice, error: Int) {
            cameraLock.release()
            cameraDevice.close()
            this@OverlayService.cameraDevice = null
        }
    }

    /**
     * Set to true on ACTION_MOVE and false on ACTION_UP in the drag listener.
     */
    private var dragging = false

    /**
     * Intent handed over by onIntentReceived; stopService uses it when the overlay is closed or
     * recording stops.
     */
    private var serviceIntent: Intent? = null
    /**
     * Distance between the finger and the window origin at ACTION_DOWN, kept so a drag moves the
     * window without jumping. Example: window x is 100 and the touch rawX is 150, so the offset is
     * 50; moving to rawX 300 sets x to 250.
     */
    private var touchOffsetX: Int = 0
    private var touchOffsetY: Int = 0

    /**
     * The WindowManager that every overlay window is added to and removed from.
     */
    private lateinit var windowManagerValue: WindowManager

    /**
     * True while a recording is running: onRecordingStarted sets it and the stop branch of
     * onLongPress clears it, so the next long press starts again.
     */
    private var stopped = false

    /**
     * Broadcast action compared against in configReceiver and registered in onCreate.
     */
    private val configChangedAction = "android.intent.action.CONFIGURATION_CHANGED"

    /**
     * The record tip shown on first run; onSingleTapUp dismisses it when the onboarding moves to
     * the home tip.
     */
    private lateinit var cameraTarget: TapTargetView
    private var recorder: ScreenRecorder? = null
    /**
     * Set in initViews to a CountdownOverlay on the same WindowManager; reading it before onCreate
     * has run throws, since it is lateinit.
     */
    lateinit var countdown: Countdown

    /**
     * Horizontal screen density from DisplayMetrics, used as the midpoint reference for the y
     * coordinate when choosing the icon side.
     */
    private var dpiX: Int = 0

    /**
     * Reopens the camera with the last stored surface size when the configuration changes; both
     * values stay 0 until onSurfaceTextureSizeChanged first runs.
     */
    private val configReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action.equals(configChangedAction)) {
                openCamera(surfaceWidth, surfaceHeight)
            }
        }
    }

    /**
     * Passed to the capture session calls; nothing in this class assigns it, so it stays null
     * here.
     */
    private var backgroundHandler: Handler? = null

    private var cameraDevice: CameraDevice? = null

    private var captureSession: CameraCaptureSession? = null

    /**
     * One permit guards camera open and close: openCamera takes it, the state callback gives it
     * back, and closeCamera blocks on it so a close cannot run in the middle of an open.
     */
    private val cameraLock = Semaphore(1)

    /**
     * Largest recording size picked by chooseVideoSize; its shape is the aspect ratio
     * chooseOptimalSize requires of previewSize.
     */
    private var videoSize: Size? = null

    /**
     * Buffer size of the preview texture; configureTransform and startPreview do nothing while it
     * is null.
     */
    private var previewSize: Size? = null

    /**
     * Vertical screen density, used as the midpoint reference for the x coordinate when choosing
     * the icon side.
     */
    private var dpiY: Int = 0

    /**
     * Preview request built in startPreview and reused by setRepeatingPreview.
     */
    private var previewRequestBuilder: CaptureRequest.Builder? = null
    /**
     * Inflated service_overlay layout; it is the window the drag moves and the one removed when
     * the overlay closes.
     */
    private var overlayView: View? = null

    /**
     * Updated only in onSurfaceTextureSizeChanged, with the new height stored as width and the new
     * width as height, and read by configReceiver.
     */
    private var surfaceWidth: Int = 0
    private var surfaceHeight: Int = 0

    /**
     * Binding is not supported; any bind request gets this exception instead of a binder.
     */
    override fun onBind(intent: Intent?): IBinder {
        throw UnsupportedOperationException("Not yet implemented")
    }

    /**
     * START_STICKY asks the system to recreate the service if it is killed while started.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return Service.START_STICKY
    }

    /**
     * Builds the whole overlay from the inflated view: registers with HomeActivity, creates the
     * window parameters, the gesture logic and the texture listener, adds the paint, overlay and
     * poster windows, sizes the preview, opens the camera and finally picks first-run or normal
     * controls. It must run before any touch or click handler, since they all read the lateinit
     * fields set here.
     */
    private fun initViews(view: View) {
        HomeActivity.registerOverlay(this)
        HomeActivity.resetOverlay()
        viewBg = view.findViewById(R.id.viewBg)
        rlMask = view.findViewById(R.id.rlMask)
        view.findViewById<ImageView>(R.id.ivMenu).setOnClickListener(this)

        // Overlay windows need TYPE_APPLICATION_OVERLAY from Android O on; TYPE_SYSTEM_ALERT is
        // used below that level.
        val layoutFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }

        // Shared with the drag handler, which mutates x and y in place and pushes them back with
        // updateViewLayout. FLAG_NOT_FOCUSABLE lets keys and focus go to the app underneath.
        windowLayoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            layoutFlag,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )


        gestureListener = object : GestureDetector.SimpleOnGestureListener() {
            // On first run a tap advances the onboarding from the record tip to the home tip with
            // the icons on the left; afterwards it toggles all five icons together, placing them
            // first on the side chosen from the container position.
            override fun onSingleTapUp(motionEvent: MotionEvent): Boolean {
                if (OnboardingPrefs.isFirstTime(HomeActivity.currentActivity!!)) {
                    cameraTarget.dismiss(true)
                    layoutIconsLeft()
                    ivHome.visibility = View.VISIBLE
                    showHomeTip()
                } else {
                    if (ivHome.visibility == View.GONE) {
                        val viewLocation = IntArray(2)
                        cameraContainer.getLocationOnScreen(viewLocation)
                        val x = viewLocation[0]
                        val y = viewLocation[1]
                        // The two left cases reduce to x below dpiY/2 with y differing from
                        // dpiX/2; every other position, including y exactly equal to dpiX/2, falls
                        // through to layoutIconsRight.
                        if (x < dpiY / 2 && y < dpiX / 2 || x < dpiY / 2 && y > dpiX / 2) {
                            layoutIconsLeft()
                        } else if (x > dpiY / 2 && y > dpiX / 2) {
                            layoutIconsRight()
                        } else {
                            layoutIconsRight()
                        }
                        ivHome.visibility = View.VISIBLE
                        ivWrite.visibility = View.VISIBLE
                        ivDelete.visibility = View.VISIBLE
                        ivClose.visibility = View.VISIBLE
                        ivVolume.visibility = View.VISIBLE
                    } else {
                        ivHome.visibility = View.GONE
                        ivWrite.visibility = View.GONE
                        ivDelete.visibility = View.GONE
                        ivClose.visibility = View.GONE
                        ivVolume.visibility = View.GONE
                    }
                }
                return true
            }

            // Returning true consumes double taps so they do nothing beyond the tap logic.
            override fun onDoubleTap(motionEvent: MotionEvent): Boolean {
                return true
            }

            // Toggles recording based on stopped: when recording, stop and tear down, then open
            // ScreenCastVideoActivity; when idle and no countdown runs, start a countdown that
            // launches the recorder and meanwhile load the poster.
            override fun onLongPress(motionEvent: MotionEvent) {
                // Activate stop recording
                if (stopped) {
                    // Set stopped state
                    viewBg.background = ContextCompat.getDrawable(HomeActivity.currentActivity!!, R.drawable.ic_border_midnight)

                    // Stops the recorder before any window is removed.
                    recorder?.stop()

                    // Teardown runs only when an intent was delivered through onIntentReceived;
                    // without one the windows stay up but the video screen still opens.
                    if (serviceIntent != null) {
                        // Passing null to removeCallbacks removes every pending callback posted to
                        // the preview view.
                        textureSmallView.removeCallbacks(null)

                        // The session closes before the camera; closeCamera then waits on
                        // cameraLock.
                        closeCaptureSession()

                        closeCamera()

                        posterImage?.let { windowManagerValue.removeView(it) }

                        paintView.visibility = View.GONE
                        // paintView is removed unconditionally, so this branch can only run while
                        // it is still attached.
                        windowManagerValue.removeView(paintView)

                        overlayView?.let {
                            it.visibility = View.GONE
                            windowManagerValue.removeView(it)
                        }

                        // Finishes the dual-screen activity if it is alive and clears the static
                        // reference so it is not finished twice.
                        if (DualScreenRecordActivity.current != null && !DualScreenRecordActivity.current!!.isFinishing) {
                            DualScreenRecordActivity.current!!.finish()
                            DualScreenRecordActivity.current = null
                        }

                        stopService(serviceIntent)
                    }

                    val animation = ActivityOptionsCompat.makeCustomAnimation(
                        this@OverlayService,
                        R.anim.fade_in, R.anim.fade_out
                    )
                    val intent = Intent(
                        this@OverlayService,
                        ScreenCastVideoActivity::class.java
                    )
                    // Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent, animation.toBundle())
                    // Cleared last, so the next long press takes the start branch.
                    stopped = false
                } else {
                    // Activate start recording
                    if (!countdown.isRunning) {
                        // The lambda runs when the countdown completes; the second argument is 5.
                        countdown.start({
                            val displayMetrics = DisplayMetrics()
                            // Real metrics include system bars; the result is not used further in
                            // this block.
                            systemWindowManager.defaultDisplay.getRealMetrics(displayMetrics)
                            try {
                                if (DualScreenRecordActivity.current != null && !DualScreenRecordActivity.current!!.isFinishing) {
                                    DualScreenRecordActivity.current!!.slideInFromRight()
                                }

                                // Needs both HomeActivity.currentActivity and
                                // HomeActivity.screenCastIntent; if either is null the double-bang
                                // throws, the catch below shows the error toast and
                                // onRecordingStarted is skipped, so stopped stays false.
                                recorder = ScreenRecorder(
                                    HomeActivity.currentActivity!!,
                                    HomeActivity.screenCastIntent!!
                                )
                                recorder?.videoConfig =
                                    VideoEncoderConfig
                                        .create(HomeActivity.currentActivity!!)
                                recorder?.audioConfig = AudioEncoderConfig.create()
                                // Microphone audio is recorded along with the screen.
                                recorder?.usingMic = true
                                recorder?.dstPath =
                                    FilePaths.getOutputFilePath(
                                        this@OverlayService
                                    )
                                recorder?.record()
                                // Only reached after record() returns without throwing.
                                onRecordingStarted()
                            } catch (e: Exception) {
                                Toast.makeText(this@OverlayService, R.string.error_message, Toast.LENGTH_SHORT).show()
                            }
                        }, 5)

                        // GROWTH and SOLO subscribers get the remote poster; free users past 30
                        // launches get the bundled one; everyone else gets no poster.
                        if (HomeActivity.subscription != null && (HomeActivity.subscription!!.type == PlanType.GROWTH
                                    || HomeActivity.subscription!!.type == PlanType.SOLO)
                        ) {
                            // Loading poster
                            Glide.with(this@OverlayService)
                                .asBitmap()
                                .load(StorageUrls.poweredImageUrl)
                                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                                .into(object : CustomTarget<Bitmap>() {
                                    // Nothing to release: the bitmap is handed to posterImage, not
                                    // kept here.
                                    override fun onLoadCleared(placeholder: Drawable?) {}
                                    override fun onResourceReady(
                                        resource: Bitmap,
                                        transition: Transition<in Bitmap>?
                                    ) {
                                        // Errors while setting the bitmap are swallowed so a
                                        // failed poster never interrupts the recording.
                                        try {
                                            posterImage?.setImageBitmap(resource)
                                        } catch (err: Exception) {
                                        }
                                    }
                                })
                        } else if (HomeActivity.launchCount > 30 && HomeActivity.subscription == null) {
                            try {
                                // Decodes the bundled poster synchronously; any decode error is
                                // swallowed like the remote case.
                                val regular = BitmapFactory.decodeResource(
                                    resources,
                                    R.drawable.ic_powered_fenvavo
                                )

                                posterImage?.setImageBitmap(regular)
                            } catch (err: Exception) {
                            }
                        }
                    }
                }
            }

            // Returning true from onDown is required for the detector to report taps and long
            // presses for this gesture.
            override fun onDown(motionEvent: MotionEvent): Boolean {
                return true
            }

            // Scrolls are consumed without action; dragging is handled in bindControls from raw
            // touch events.
            override fun onScroll(
                firstEvent: MotionEvent,
                secondEvent: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                return true
            }
        }

        // GestureDetectorCompat gives the same tap and long-press detection on every supported API
        // level.
        mGestureDetector = GestureDetectorCompat(this, gestureListener)

        // Only used when the preview texture is not yet available at init time; openCamera then
        // runs once the surface exists.
        surfaceTextureListener = object : TextureView.SurfaceTextureListener {

            override fun onSurfaceTextureAvailable(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                openCamera(width, height)
            }

            override fun onSurfaceTextureSizeChanged(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                // Stores the new size swapped before reapplying the transform with the unswapped
                // values.
                surfaceWidth = height
                surfaceHeight = width
                configureTransform(width, height)
            }

            // Returning true lets the view release the SurfaceTexture itself once destroyed.
            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }

        // Get display size
        val displayMetrics = DisplayMetrics()
        systemWindowManager.defaultDisplay?.getMetrics(displayMetrics)
        // These densities, not the pixel sizes, are the thresholds the tap and menu handlers
        // compare on-screen positions against.
        dpiX = displayMetrics.xdpi.toInt() // X dimension
        dpiY = displayMetrics.ydpi.toInt() // Y dimension
        // The preview is 30% of the screen in each dimension. Example: on a 1080 × 2400 screen
        // cameraWidth is 324.0 and cameraHeight is 720.0.
        val cameraHeight = displayMetrics.heightPixels * 0.3
        val cameraWidth = displayMetrics.widthPixels * 0.3

        // Gravity TOP or START makes x and y offsets from the top-left corner, which the drag
        // arithmetic relies on.
        windowLayoutParams.gravity = Gravity.TOP or Gravity.START
        windowLayoutParams.x = 0
        windowLayoutParams.y = 0

        windowManagerValue = systemWindowManager

        // paintViewParams
        val paintViewParams: WindowManager.LayoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, // Size
            WindowManager.LayoutParams.MATCH_PARENT,
            layoutFlag,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            android.graphics.PixelFormat.TRANSLUCENT // Alpha
        )

        paintView = PaintView(this)
        paintView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The paint window is added before the overlay window; for windows of the same type the
        // later one is stacked above, so the camera overlay stays on top of the drawing layer.
        windowManagerValue.addView(paintView, paintViewParams)
        windowManagerValue.addView(view, windowLayoutParams)
        // Hidden only after being added; ivWrite toggles it later.
        paintView.visibility = View.GONE

        val inflater = LayoutInflater.from(this)
        // Creates the countdown against the same WindowManager so it can show its own window.
        countdown = CountdownOverlay(windowManagerValue, inflater)

        // The poster window is 30% of the screen wide and 8% tall. Example: on 1080 × 2400 that is
        // 324 × 192 pixels.
        val posterImageSize = displayMetrics.heightPixels * 0.08
        val posterImageViewWidth = (displayMetrics.widthPixels * 0.3).toInt()
        val posterImageParams: WindowManager.LayoutParams = WindowManager.LayoutParams(
            posterImageViewWidth,
            posterImageSize.toInt(),
            layoutFlag,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            android.graphics.PixelFormat.TRANSLUCENT // Alpha
        )
        // With BOTTOM or END gravity, x = 50 moves the poster 50 pixels in from the end edge.
        posterImageParams.gravity = Gravity.BOTTOM or Gravity.END
        posterImageParams.x = 50

        posterImage = ImageView(this)
        posterImage?.let {
            it.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Added after the overlay, so the poster sits above both the paint and camera windows.
        windowManagerValue.addView(posterImage, posterImageParams)

        rlMain = view.findViewById(R.id.rlMain)

        // Adjusting icon spacing according to screen size
        val iconEdgeLength = Math.sqrt(
            (cameraHeight / 2 * 2
                    + (cameraWidth / 2 * 2))
        )
        iconSpacing = iconEdgeLength + iconEdgeLength / 2
        cameraContainer = view.findViewById(R.id.cameraContainer)

        textureSmallView = view.findViewById(R.id.textureSmallView)
        cvCamera = view.findViewById(R.id.cvCamera)

        ivHome = view.findViewById(R.id.ivHome)

        ivWrite = view.findViewById(R.id.ivWrite)

        ivDelete = view.findViewById(R.id.ivDelete)

        ivClose = view.findViewById(R.id.ivClose)

        ivVolume = view.findViewById(R.id.ivVolume)

        // Sizes the card to the 30% dimensions computed above.
        var layoutParams = cvCamera.layoutParams

        layoutParams.height = cameraHeight.toInt()
        layoutParams.width = cameraWidth.toInt()
        cvCamera.layoutParams = layoutParams

        // If the surface already exists its callback will not fire again, so the camera opens
        // directly; otherwise the listener opens it later.
        if (textureSmallView.isAvailable) {
            openCamera(textureSmallView.width, textureSmallView.height)
        } else {
            textureSmallView.surfaceTextureListener = surfaceTextureListener
        }

        // Show instructions when is first time
        if (OnboardingPrefs.isFirstTime(HomeActivity.currentActivity!!)) {
            ivHome.setOnClickListener(this)
            ivWrite.setOnClickListener(this)
            ivDelete.setOnClickListener(this)
            ivClose.setOnClickListener(this)

            cameraContainer.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    return mGestureDetector.onTouchEvent(event)
                }
            })

            showRecordTip()
        } else {
            bindControls()
        }
    }

    /**
     * Dispatches toolbar clicks by view id once bindControls has attached this listener; during
     * onboarding several icons are handled by the tip listeners instead.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            // Hides the drawing layer and brings HomeActivity forward from the current activity;
            // it is skipped when no current activity is set.
            R.id.ivHome -> {
                paintView.visibility = View.GONE
                HomeActivity.currentActivity?.startActivity(
                    Intent(
                        HomeActivity.currentActivity,
                        HomeActivity::class.java
                    )
                )
            }
            // The icon is chosen from the current state before it flips: visible paint goes back
            // to the pen icon and is then hidden.
            R.id.ivWrite -> ivWrite.let { icon ->
                if (paintView.visibility == View.VISIBLE) {
                    // Switch back
                    icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_write))
                } else {
                    icon.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pen_disabled)
                    )
                }
                paintView.visibility = if (paintView.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
            // Clears the strokes without hiding the drawing layer.
            R.id.ivDelete -> paintView.clear()
            // Same teardown as stopping a recording, minus stopping the recorder and opening the
            // video screen; after the windows are gone the service is stopped.
            R.id.ivClose -> {
                textureSmallView.removeCallbacks(null)

                closeCaptureSession()

                closeCamera()

                posterImage?.let { windowManagerValue.removeView(it) }

                paintView.visibility = View.GONE
                overlayView?.let {
                    it.visibility = View.GONE
                    windowManagerValue.removeView(it)
                }
                windowManagerValue.removeView(paintView)

                stopService(serviceIntent)
            }
            // ADJUST_SAME with FLAG_SHOW_UI only shows the system volume panel and leaves the
            // level unchanged.
            R.id.ivVolume -> {
                val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audio.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_SAME,
                    AudioManager.FLAG_SHOW_UI
                )
            }
            // Same show/hide toggle and side choice as a single tap outside onboarding.
            R.id.ivMenu -> {
                if (ivHome.visibility == View.GONE) {
                    val viewLocation = IntArray(2)
                    cameraContainer.getLocationOnScreen(viewLocation)
                    val x = viewLocation[0]
                    val y = viewLocation[1]
                    if (x < dpiY / 2 && y < dpiX / 2 || x < dpiY / 2 && y > dpiX / 2) {
                        layoutIconsLeft()
                    } else if (x > dpiY / 2 && y > dpiX / 2) {
                        layoutIconsRight()
                    } else {
                        layoutIconsRight()
                    }
                    ivHome.visibility = View.VISIBLE
                    ivWrite.visibility = View.VISIBLE
                    ivDelete.visibility = View.VISIBLE
                    ivClose.visibility = View.VISIBLE
                    ivVolume.visibility = View.VISIBLE
                } else {
                    ivHome.visibility = View.GONE
                    ivWrite.visibility = View.GONE
                    ivDelete.visibility = View.GONE
                    ivClose.visibility = View.GONE
                    ivVolume.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Picks the recording size: an exact 1920 × 1080 entry wins; otherwise the first 4:3 size no
     * wider than 1080; otherwise the last entry. Example: for 1280 × 720, 960 × 720 and 640 × 480
     * the second pass returns 960 × 720, since 720 × 4 / 3 = 960. An empty array throws on the
     * final index.
     */
    private fun chooseVideoSize(choices: Array<Size>): Size {
        for (size in choices) {
            if (1920 == size.width && 1080 == size.height) {
                return size
            }
        }
        for (size in choices) {
            if (size.width == size.height * 4 / 3 && size.width <= 1080) {
                return size
            }
        }
        return choices[choices.size - 1]
    }

    /**
     * Keeps the sizes whose shape matches aspectRatio and that cover the requested width and
     * height, then returns the smallest by CompareSizesByArea; with none, it falls back to the
     * first choice. Example: with 1920 × 1080 as the ratio and a 400 × 300 request, both 1280 ×
     * 720 (1280 × 1080 / 1920 = 720) and 1920 × 1080 qualify.
     */
    private fun chooseOptimalSize(choices: Array<Size>, width: Int, height: Int, aspectRatio: Size): Size {
        val bigEnough = ArrayList<Size>()
        val w = aspectRatio.width
        val h = aspectRatio.height
        for (option in choices) {
            // Integer division means the ratio check is exact only when the product divides
            // evenly.
            if (option.height == option.width * h / w &&
                option.width >= width && option.height >= height) {
                bigEnough.add(option)
            }
        }

        return if (bigEnough.size > 0) {
            Collections.min(bigEnough, CompareSizesByArea())
        } else {
            choices[0]
        }
    }

    /**
     * CONTROL_MODE_AUTO lets the camera run its automatic exposure, focus and white balance
     * routines for the preview.
     */
    private fun setControlMode(requestBuilder: CaptureRequest.Builder) {
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
    }

    /**
     * Builds the matrix that maps the camera buffer into the view and applies it. Only rotations
     * 90 and 270 get a mapping; for 0 and 180 the matrix stays identity, which resets any earlier
     * rotation.
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        val previewSize = previewSize
        if (previewSize != null) {
            val rotation = systemWindowManager.defaultDisplay!!.rotation
            val matrix = Matrix()
            val viewRect = RectF(
                0f,
                0f,
                viewWidth.toFloat(),
                viewHeight.toFloat()
            )
            // Width and height are swapped because the camera buffer is laid out sideways relative
            // to the display.
            val bufferRect = RectF(
                0f,
                0f,
                previewSize.height.toFloat(),
                previewSize.width.toFloat()
            )
            val centerX = viewRect.centerX()
            val centerY = viewRect.centerY()

            if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
                // Takes the larger of the two fill ratios so the buffer covers the whole view,
                // cropping rather than letterboxing.
                val scale = Math.max(
                    viewHeight.toFloat() / previewSize.height,
                    viewWidth.toFloat() / previewSize.width
                )
                matrix.postScale(scale, scale, centerX, centerY)
                // ROTATION_90 is 1 and ROTATION_270 is 3, so this rotates by -90 or 90 degrees
                // about the view centre.
                matrix.postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
            }
            textureSmallView.setTransform(matrix)
        }
    }

    /**
     * Selects a camera, derives videoSize and previewSize, sets the view aspect ratio and
     * transform, then opens the device asynchronously. The lock taken here is released either on
     * an early return or later by cameraStateCallback. Every exception in the body, including the
     * two thrown here, surfaces as a RuntimeException carrying the interrupted message.
     */
    private fun openCamera(width: Int, height: Int) {
        val manager: CameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // Waits at most 2.5 seconds for a previous open or close to finish.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            // Takes the second listed camera if there is one, else the first; with no cameras at
            // all the lock is released and the method returns.
            val cameraId = manager.cameraIdList.run { getOrNull(1) ?: firstOrNull() } ?: return cameraLock.release()
            val characteristics = manager.getCameraCharacteristics(cameraId)
            val map: StreamConfigurationMap? = characteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val sensorOrientation = characteristics
                .get(CameraCharacteristics.SENSOR_ORIENTATION)
            if (map == null) {
                throw RuntimeException("Cannot get available preview/video sizes")
            }
            // The preview must have the same shape as the recording size so both fill the view
            // alike.
            videoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder::class.java))
            previewSize = chooseOptimalSize(
                map.getOutputSizes(SurfaceTexture::class.java), width, height, videoSize!!
            )
            val orientation = resources.configuration.orientation
            // Landscape passes width before height; portrait swaps them so the view keeps the
            // sensor image's shape when the device stands upright.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                previewSize?.let { textureSmallView.setAspectRatio(it.width, previewSize!!.height) }
            } else {
                previewSize?.let { textureSmallView.setAspectRatio(it.height, previewSize!!.width) }
            }
            configureTransform(width, height)
            // Without the camera permission the lock is released and nothing opens; openCamera
            // would otherwise fail with a security exception.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return cameraLock.release()
            }
            // A null handler delivers the state callbacks on the calling thread's looper.
            manager.openCamera(cameraId, cameraStateCallback, null)
        } catch (e: Exception) {
            throw RuntimeException("Interrupted while trying to lock camera opening.")
        }
    }

    /**
     * Blocks until any open in progress has completed, so the session and device closed here are
     * the ones actually opened.
     */
    private fun closeCamera() {
        try {
            cameraLock.acquire()
            closeCaptureSession()
            if (null != cameraDevice) {
                cameraDevice?.close()
                cameraDevice = null
            }
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.")
        } finally {
            cameraLock.release()
        }
    }

    /**
     * Safe to call repeatedly; a null session is skipped and the field always ends null.
     */
    private fun closeCaptureSession() {
        captureSession?.close()
        captureSession = null
    }

    /**
     * Fetched fresh on each access rather than cached.
     */
    private val systemWindowManager: WindowManager
        get() = getSystemService(WINDOW_SERVICE) as WindowManager

    /**
     * Installs the normal controls: all five icon clicks go to onClick, and the container both
     * feeds the gesture detector and drags the overlay window with the finger.
     */
    private fun bindControls() {
        ivHome.setOnClickListener(this)
        ivWrite.setOnClickListener(this)
        ivDelete.setOnClickListener(this)
        ivClose.setOnClickListener(this)
        ivVolume.setOnClickListener(this)
        cameraContainer.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // Every event goes to the detector first, so taps and long presses still work on a
                // container that also drags.
                mGestureDetector.onTouchEvent(event)
                val x = event.rawX.toInt()
                val y = event.rawY.toInt()

                // ACTION_MASK strips the pointer index so secondary pointer events do not match
                // these cases.
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_DOWN -> {
                        val layoutParams = windowLayoutParams
                        touchOffsetX = x - layoutParams.x
                        touchOffsetY = y - layoutParams.y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        dragging = true
                        val layoutParams = windowLayoutParams
                        layoutParams.x = x - touchOffsetX
                        layoutParams.y = y - touchOffsetY
                        // Moves the inflated overlay window using the shared parameters, so the
                        // stored x and y always match the window's position.
                        windowManagerValue.updateViewLayout(overlayView, windowLayoutParams)
                    }
                    MotionEvent.ACTION_UP -> {
                        dragging = false
                    }
                }
                return true
            }
        })
    }

    /**
     * First onboarding step: a non-cancelable callout on the whole overlay explaining
     * press-and-hold recording. It is stored in cameraTarget so onSingleTapUp can dismiss it.
     */
    private fun showRecordTip() {
        val activity = HomeActivity.currentActivity
        val calloutView = TapTarget.forView(
            rlMain,
            getString(R.string.push_and_hold_selfie_screen_to_start_stop_recording),
            getString(R.string.tap_to_continue)
        )
        calloutView.outerCircleColor(R.color.colorAccent)
        calloutView.outerCircleAlpha(0.96f)
        calloutView.targetCircleColor(R.color.clouds)
        calloutView.titleTextSize(16)
        calloutView.titleTextColor(R.color.clouds)
        calloutView.descriptionTextSize(24)
        calloutView.descriptionTextColor(R.color.midnight)
        calloutView.textColor(R.color.midnight)
        calloutView.drawShadow(true)
        calloutView.cancelable(false)
        calloutView.tintTarget(false)
        calloutView.transparentTarget(false)
        calloutView.targetRadius(150)
        calloutView.textTypeface(ResourcesCompat.getFont(this, R.font.monarcha_regular))

        cameraTarget = TapTargetView.showFor(
            activity,
            calloutView, NoOpCallback()
        )
    }

    /**
     * Last onboarding step: clicking ivClose dismisses the callout, hides the icon, clears the
     * first-time flag and switches to bindControls, so from then on normal controls and dragging
     * apply.
     */
    private fun showCloseTip() {
        val activity = HomeActivity.currentActivity
        val calloutView = TapTarget.forView(
            ivClose,
            getString(R.string.close_camera),
            getString(R.string.click_to_close_selfie_view)
        )
        calloutView.outerCircleColor(R.color.colorAccent)
        calloutView.outerCircleAlpha(0.96f)
        calloutView.targetCircleColor(R.color.clouds)
        calloutView.titleTextSize(36)
        calloutView.titleTextColor(R.color.clouds)
        calloutView.descriptionTextSize(24)
        calloutView.descriptionTextColor(R.color.midnight)
        calloutView.textColor(R.color.midnight)
        calloutView.drawShadow(true)
        calloutView.cancelable(false)
        calloutView.tintTarget(false)
        calloutView.transparentTarget(false)
        calloutView.textTypeface(ResourcesCompat.getFont(this, R.font.monarcha_regular))
        calloutView.targetRadius(250)

        val cameraTarget = TapTargetView.showFor(
            activity,
            calloutView,
            EnableFirstCallback()
        )

        ivClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cameraTarget.dismiss(true)
                ivClose.visibility = View.GONE
                ivClose.setOnClickListener(null)
                OnboardingPrefs.clearFirstTime(HomeActivity.currentActivity!!)
                bindControls()
            }
        })
    }

    /**
     * Delete step: clicking the icon moves on to the volume tip, while clicking the callout target
     * skips ahead to the close tip. Either path removes this step's listener or dismisses its
     * callout.
     */
    private fun showDeleteTip() {
        val activity = HomeActivity.currentActivity
        val calloutView = TapTarget.forView(
            ivDelete,
            getString(R.string.delete),
            getString(R.string.click_to_delete_video)
        )
        calloutView.outerCircleColor(R.color.colorAccent)
        calloutView.outerCircleAlpha(0.96f)
        calloutView.targetCircleColor(R.color.clouds)
        calloutView.titleTextSize(36)
        calloutView.titleTextColor(R.color.clouds)
        calloutView.descriptionTextSize(24)
        calloutView.descriptionTextColor(R.color.midnight)
        calloutView.textColor(R.color.midnight)
        calloutView.drawShadow(true)
        calloutView.cancelable(false)
        calloutView.tintTarget(false)
        calloutView.transparentTarget(false)
        calloutView.textTypeface(ResourcesCompat.getFont(this, R.font.monarcha_regular))
        calloutView.targetRadius(200)

        val cameraTarget = TapTargetView.showFor(
            activity,
            calloutView,
            object: TapTargetView.Listener() {
                override fun onTargetClick(targetView: TapTargetView?) {
                    super.onTargetClick(targetView)
                    targetView!!.dismiss(true)
                    ivDelete.visibility = View.GONE
                    ivClose.visibility = View.VISIBLE
                    showCloseTip()
                }
            }
        )

        ivDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cameraTarget.dismiss(true)
                ivDelete.visibility = View.GONE
                ivVolume.visibility = View.VISIBLE
                showVolumeTip()
                ivDelete.setOnClickListener(null)
            }
        })
    }

    /**
     * Write step: clicking ivWrite dismisses the callout, hides the write icon, shows ivDelete and
     * starts the delete tip, then detaches its own listener so it runs once.
     */
    private fun showWriteTip() {
        val activity = HomeActivity.currentActivity
        val calloutView = TapTarget.forView(
            ivWrite,
            getString(R.string.draw),
            getString(R.string.push_to_annotate)
        )
        calloutView.outerCircleColor(R.color.colorAccent)
        calloutView.outerCircleAlpha(0.96f)
        calloutView.targetCircleColor(R.color.clouds)
        calloutView.titleTextSize(36)
        calloutView.titleTextColor(R.color.clouds)
        calloutView.descriptionTextSize(24)
        calloutView.descriptionTextColor(R.color.midnight)
        calloutView.textColor(R.color.midnight)
        calloutView.drawShadow(true)
        calloutView.cancelable(false)
        calloutView.tintTarget(false)
        calloutView.transparentTarget(false)
        calloutView.textTypeface(ResourcesCompat.getFont(this, R.font.monarcha_regular))
        calloutView.targetRadius(160)

        val cameraTarget = TapTargetView.showFor(
            activity,
            calloutView,
            EnableLastCallback()
        )

        ivWrite.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cameraTarget.dismiss(true)
                ivWrite.visibility = View.GONE
                ivDelete.visibility = View.VISIBLE
                showDeleteTip()
                ivWrite.setOnClickListener(null)
            }
        })
    }

    /**
     * Home step, entered from onSingleTapUp: clicking ivHome dismisses the callout and moves to
     * the write tip. The listener replaces the one set in initViews and is removed after one
     * click.
     */
    private fun showHomeTip() {
        val activity = HomeActivity.currentActivity
        val calloutView = TapTarget.forView(
            ivHome,
            getString(R.string.home),
            getString(R.string.click_to_view_your_videos)
        )
        calloutView.outerCircleColor(R.color.colorAccent)
        calloutView.outerCircleAlpha(0.96f)
        calloutView.targetCircleColor(R.color.clouds)
        calloutView.titleTextSize(36)
        calloutView.titleTextColor(R.color.clouds)
        calloutView.descriptionTextSize(24)
        calloutView.descriptionTextColor(R.color.midnight)
        calloutView.textColor(R.color.midnight)
        calloutView.drawShadow(true)
        calloutView.cancelable(false)
        calloutView.tintTarget(false)
        calloutView.transparentTarget(false)
        calloutView.textTypeface(ResourcesCompat.getFont(this, R.font.monarcha_regular))
        calloutView.targetRadius(80)

        val cameraTarget = TapTargetView.showFor(
            activity,
            calloutView,
            DefaultCallback()
        )

        ivHome.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cameraTarget.dismiss(true)
                ivHome.visibility = View.GONE
                ivWrite.visibility = View.VISIBLE
                ivHome.setOnClickListener(null)
                showWriteTip()
            }
        })
    }

    /**
     * Pins the preview card to the parent's end edge and fans the icons around their
     * circle-constraint anchor at 170 to 250 degrees, measured clockwise from the top. That places
     * them below and to the left. Radii are multiples of iconSpacing: with 48.47 the int base is
     * 48, giving 336, 480, 557, 528 and 480 pixels.
     */
    private fun layoutIconsRight() {
        val params = cvCamera.layoutParams as ConstraintLayout.LayoutParams
        params.endToEnd = ConstraintSet.PARENT_ID
        // The opposite edge constraint is unset so the card is not held between both edges.
        params.startToStart = ConstraintSet.UNSET
        cvCamera.layoutParams = params
        val homeIconParams = ivHome.layoutParams as ConstraintLayout.LayoutParams
        val writeIconParams = ivWrite.layoutParams as ConstraintLayout.LayoutParams
        val deleteIconParams = ivDelete.layoutParams as ConstraintLayout.LayoutParams
        val closeIconParams = ivClose.layoutParams as ConstraintLayout.LayoutParams
        val volumeIconParams = ivVolume.layoutParams as ConstraintLayout.LayoutParams
        homeIconParams.circleAngle = 250f
        homeIconParams.circleRadius = iconSpacing.toInt() * 7
        ivHome.layoutParams = homeIconParams
        writeIconParams.circleAngle = 230f
        writeIconParams.circleRadius = iconSpacing.toInt() * 10
        ivWrite.layoutParams = writeIconParams
        deleteIconParams.circleAngle = 210f
        // Multiplies the full Double before truncating, so delete gets 557 while the others use
        // the truncated base of 48.
        deleteIconParams.circleRadius = (11.5 * iconSpacing).toInt()
        ivDelete.layoutParams = deleteIconParams
        volumeIconParams.circleAngle = 190f
        volumeIconParams.circleRadius = iconSpacing.toInt() * 11
        ivVolume.layoutParams = volumeIconParams
        closeIconParams.circleAngle = 170f
        closeIconParams.circleRadius = iconSpacing.toInt() * 10
        ivClose.layoutParams = closeIconParams
    }

    /**
     * Mirror of layoutIconsRight: the card pins to the start edge and the icons fan at 110 to 190
     * degrees, below and to the right, with the same radii.
     */
    private fun layoutIconsLeft() {
        val params = cvCamera.layoutParams as ConstraintLayout.LayoutParams
        params.startToStart = ConstraintSet.PARENT_ID
        params.endToEnd = ConstraintSet.UNSET
        cvCamera.layoutParams = params
        val homeIconParams = ivHome.layoutParams as ConstraintLayout.LayoutParams
        val writeIconParams = ivWrite.layoutParams as ConstraintLayout.LayoutParams
        val deleteIconParams = ivDelete.layoutParams as ConstraintLayout.LayoutParams
        val closeIconParams = ivClose.layoutParams as ConstraintLayout.LayoutParams
        val volumeIconParams = ivVolume.layoutParams as ConstraintLayout.LayoutParams
        homeIconParams.circleAngle = 110f
        homeIconParams.circleRadius = iconSpacing.toInt() * 7
        ivHome.layoutParams = homeIconParams
        writeIconParams.circleAngle = 130f
        writeIconParams.circleRadius = iconSpacing.toInt() * 10
        ivWrite.layoutParams = writeIconParams
        deleteIconParams.circleAngle = 150f
        deleteIconParams.circleRadius = (11.5 * iconSpacing).toInt()
        ivDelete.layoutParams = deleteIconParams
        volumeIconParams.circleAngle = 170f
        volumeIconParams.circleRadius = iconSpacing.toInt() * 11
        ivVolume.layoutParams = volumeIconParams
        closeIconParams.circleAngle = 190f
        closeIconParams.circleRadius = iconSpacing.toInt() * 10
        ivClose.layoutParams = closeIconParams
    }

    /**
     * Volume step: both clicking ivVolume and clicking the callout target lead to the close tip.
     * The icon listener detaches itself after one use.
     */
    private fun showVolumeTip() {
        val activity = HomeActivity.currentActivity
        val calloutView = TapTarget.forView(
            ivVolume,
            getString(R.string.volume),
            getString(R.string.change_volume_of_device)
        )
        calloutView.outerCircleColor(R.color.colorAccent)
        calloutView.outerCircleAlpha(0.96f)
        calloutView.targetCircleColor(R.color.clouds)
        calloutView.titleTextSize(36)
        calloutView.titleTextColor(R.color.clouds)
        calloutView.descriptionTextSize(24)
        calloutView.descriptionTextColor(R.color.midnight)
        calloutView.textColor(R.color.midnight)
        calloutView.drawShadow(true)
        calloutView.cancelable(false)
        calloutView.tintTarget(false)
        calloutView.transparentTarget(false)
        calloutView.textTypeface(ResourcesCompat.getFont(this, R.font.monarcha_regular))
        calloutView.targetRadius(200)

        val cameraTarget = TapTargetView.showFor(
            activity,
            calloutView,
            object: TapTargetView.Listener() {
                override fun onTargetClick(targetView: TapTargetView?) {
                    super.onTargetClick(targetView)
                    targetView!!.dismiss(true)
                    ivVolume.visibility = View.GONE
                    ivClose.visibility = View.VISIBLE
                    showCloseTip()
                }
            }
        )

        ivVolume.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cameraTarget.dismiss(true)
                ivVolume.visibility = View.GONE
                ivClose.visibility = View.VISIBLE
                showCloseTip()
                ivVolume.setOnClickListener(null)
            }
        })
    }

    /**
     * Replaces any existing session with a new one that sends frames only to the preview texture.
     * It returns early until the device, the surface and previewSize all exist; onOpened calls it
     * once the first two are ready.
     */
    private fun startPreview() {
        if (null == cameraDevice || !textureSmallView.isAvailable || null == previewSize) {
            return
        }
        try {
            closeCaptureSession()
            val texture: SurfaceTexture? = textureSmallView.surfaceTexture

            if (previewSize != null && texture != null) {
                // Sizes the texture buffer to previewSize so the camera delivers frames in the
                // shape configureTransform assumes.
                texture.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
            }

            previewRequestBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)

            val previewSurface = Surface(texture)
            previewRequestBuilder?.addTarget(previewSurface)
            cameraDevice?.createCaptureSession(
                listOf(previewSurface),
                object : CameraCaptureSession.StateCallback() {
                    // The session is usable only from here on, so the repeating request starts
                    // inside this callback.
                    override fun onConfigured(session: CameraCaptureSession) {
                        captureSession = session
                        setRepeatingPreview()
                    }

                    // On failure no session is stored and the preview stays blank.
                    override fun onConfigureFailed(s: CameraCaptureSession) {}
                }, backgroundHandler
            )
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * Starts the continuous preview on the stored session with automatic control mode; it does
     * nothing once the device has been cleared.
     */
    private fun setRepeatingPreview() {
        if (null == cameraDevice) {
            return
        }
        try {
            setControlMode(previewRequestBuilder!!)
            val thread = HandlerThread("CameraPreview")
            thread.start()
            previewRequestBuilder?.let { previewRequestBuilder ->
                captureSession?.let {
                    it.setRepeatingRequest(
                        previewRequestBuilder.build(), null, backgroundHandler
                    )
                }
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * Inflates the overlay and builds every window before listening for configuration changes,
     * since the receiver calls openCamera, which needs textureSmallView.
     */
    override fun onCreate() {
        super.onCreate()
        overlayView = LayoutInflater.from(this).inflate(
            R.layout.service_overlay,
            null
        )
        // The inflated view is always non-null here, so initViews always runs.
        overlayView?.let { initViews(it) }
        val configFilter = IntentFilter()
        configFilter.addAction(configChangedAction)
        registerReceiver(configReceiver, configFilter)
    }

    /**
     * Exposes the countdown so other code can drive recording; it is set during onCreate.
     */
    fun getRecordingController(): Countdown {
        return countdown
    }

    override fun onIntentReceived(intent: Intent) {
        serviceIntent = intent
    }

    /**
     * Only the receiver registered in onCreate is undone here; the windows are removed by the
     * close and stop paths.
     */
    override fun onDestroy() {
        unregisterReceiver(configReceiver)
    }

    /**
     * Lets other code supply or replace the recorder that onLongPress stops.
     */
    fun setRecorder(r: ScreenRecorder?) {
        recorder = r
    }

    fun getRecorder(): ScreenRecorder? {
        return recorder
    }

    /**
     * Switches the overlay into its recording look, hiding the mask and turning the border pink.
     * It sets stopped so the next long press stops, then mutes music playback.
     */
    fun onRecordingStarted() {
        stopped = true

        // Set layout changes
        rlMask.visibility = View.GONE
        viewBg.background = ContextCompat.getDrawable(HomeActivity.currentActivity!!, R.drawable.ic_border_pink)

        try {
            val volumeLevel = 0.0f
            val audio =
                getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // Scaling the maximum by 0.0 gives 0, so the music stream is muted; flag 0 changes it
            // without showing any UI, and any failure is ignored.
            audio.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volumeLevel).toInt(),
                0
            )
        } catch (err: Exception) {
        }
    }
}
