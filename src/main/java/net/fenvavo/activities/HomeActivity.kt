/*
 * Runs the home screen: a two-column paged grid of posts from the API, a profile popup for
 * account, storage, watermark and tutorial settings, and a dialog that starts one of the recording
 * flows. Most actions first pass an EasyPermissions check whose request code equals the method's
 * @AfterPermissionGranted code, so a granted request re-enters the same method. Picker, settings
 * and capture results come back through onActivityResult, keyed by the request codes used here.
 * fetchSubscription fills the companion and storage fields that the popup reads each time it
 * opens, so its labels reflect the last completed fetch. The companion holds the overlay service
 * intent and capture result shared with the overlay listener.
 */
package net.fenvavo.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.devbrackets.android.exomedia.listener.OnCompletionListener
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

import net.fenvavo.R
import net.fenvavo.adapters.EndlessRecyclerAdapter
import net.fenvavo.adapters.PostAdapter
import net.fenvavo.api.ApiClient
import net.fenvavo.api.enqueueWith
import net.fenvavo.callbacks.ActionCallback
import net.fenvavo.callbacks.IntentCallback
import net.fenvavo.callbacks.TwoTextCallback
import net.fenvavo.models.Post
import net.fenvavo.models.PostRequest
import net.fenvavo.models.Storage
import net.fenvavo.models.Subscription
import net.fenvavo.services.OverlayService
import net.fenvavo.util.BackgroundTask
import net.fenvavo.util.OnboardingPrefs
import net.fenvavo.util.PlanType
import net.fenvavo.util.S3Uploader
import net.fenvavo.util.StorageUrls
import net.fenvavo.util.SubscriptionReminder
import net.fenvavo.views.CircleImageView

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import screen.capture.encoder.ScreenRecorder

class HomeActivity : BaseActivity(), EasyPermissions.PermissionCallbacks, ActionCallback {
    companion object {
        /**
         * Created in onCreate and handed to the registered listener by sendOverlayIntent; it stays
         * null until an instance has been created.
         */
        private var overlayIntent: Intent? = null
        /**
         * Set in onCreate and never cleared here, so it keeps the most recently created instance;
         * launchCount reads preferences through it.
         */
        var currentActivity: HomeActivity? = null
            private set
        /**
         * Holds one listener at a time; registerOverlay replaces any earlier one.
         */
        var listener: IntentCallback? = null
        /**
         * Receives the data of a successful screen capture request (code 5767) just before the
         * overlay service is started, so it is already set when that service starts.
         */
        var screenCastIntent: Intent? = null
        var subscription: Subscription? = null
        /**
         * Whole days since the storage record's creation time, set by fetchSubscription; without a
         * subscription, 30 or more counts as an expired trial in the popup and in the storage
         * quota.
         */
        var timestamp: Long = 0
        fun sendOverlayIntent() {
            listener?.onIntentReceived(overlayIntent)
        }
        fun registerOverlay(overlay: IntentCallback) { listener = overlay }
        /**
         * Does nothing beyond resending the current overlay intent to the registered listener.
         */
        fun resetOverlay() = sendOverlayIntent()
        /**
         * Reads launch_count from the "subscription" preferences file; yields 0 when no instance
         * has been created yet or the key is absent.
         */
        val launchCount: Long
            get() = currentActivity?.getSharedPreferences("subscription", Context.MODE_PRIVATE)?.getLong("launch_count", 0) ?: 0
    }

    /**
     * Cached so showNewUserDialog builds the dialog only once; setting it back to null forces a
     * rebuild on the next call.
     */
    private var newUserDialog: Dialog? = null
    /**
     * Both hold storage in hundredths of the plan unit, filled by fetchSubscription. For example,
     * GROWTH gives totalStorage 100 * 100 = 10000; the popup divides by 100 again for display.
     */
    private var totalStorage = 0
    private var usedStorage = 0

    private var storage: Storage? = null
    private lateinit var postAdapter: PostAdapter
    /**
     * Index of the next post to request; advanced by pageSize after each page is added and reset
     * to 0 on pull-to-refresh.
     */
    private var offset: Int = 0
    private var pageSize: Int = 20
    private val metrics = DisplayMetrics()
    private val tvVideosCount by lazy { findViewById<TextView>(R.id.tvVideosCount) }
    private val fabScreenCast by lazy { findViewById<FloatingActionButton>(R.id.fabScreenCast) }
    private val swipeRefreshLayout by lazy { findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) }
    private val ivProfile by lazy { findViewById<CircleImageView>(R.id.ivProfile) }
    private val rvPosts by lazy { findViewById<RecyclerView>(R.id.rvPosts) }

    /**
     * 5767 is the request code whose RESULT_OK branch in onActivityResult stores the capture data
     * and starts the overlay service.
     */
    private fun requestScreenCapture() {
        ScreenRecorder.requestCaptureIntent(this, 5767)
    }


    /**
     * Attaches a persistent value listener to users/<uid>, which fires on every change until
     * removed. Requires a signed-in user: the !! throws when currentUser is null.
     */
    private fun listenToUserData() {
        val database = FirebaseDatabase.getInstance()
        val user = database.reference.child("users")
        user.child(FirebaseAuth.getInstance().currentUser?.uid!!).addValueEventListener(ReferralValueListener())
    }

    /**
     * Requests one page starting at offset. On success it appends the posts and advances offset;
     * with reload set, an empty page opens the new-user dialog. The caller must have added the
     * null loading placeholder, because both outcomes remove it first.
     */
    private fun fetchPosts(reload: Boolean = false) {
        val postRequest = PostRequest()
        postRequest.from = offset
        postRequest.size = pageSize
        val postCall = ApiClient.service.listPosts(postRequest)
        enqueueWith(postCall) {
            it.setOnSuccess { response ->
                postAdapter.remove(null)
                if (!response.isSuccessful || response.body() == null) {
                    showToast(R.string.error_message)
                    return@setOnSuccess
                }
                val postResponse = response.body()!!
                if (postResponse.success) {
                    // The total count label is only refreshed for the first page, so later pages
                    // do not overwrite it.
                    if (offset == 0) {
                        tvVideosCount.text = "${postResponse.count} Videos"
                    }
                    // Only refresh and initial loads pass reload, so an empty first page opens the
                    // onboarding dialog, while an empty later page does not.
                    if (reload) {
                        (postResponse.data as List<Post>?)?.let { posts ->
                            if (posts.isEmpty()) {
                                showNewUserDialog()
                            }
                        }
                    }
                    (response.body()!!.data as List<Post>?)?.let { posts ->
                        postAdapter.addAll(posts)
                        // Offset moves by the requested page size, not by the number returned.
                        // From offset 0 with pageSize 20 the next request starts at 20, even if
                        // fewer posts arrived.
                        offset += pageSize
                    }
                } else {
                    showToastMessage(postResponse.message)
                }
            }
            // On failure the placeholder is dropped and offset stays unchanged, so the next fetch
            // retries the same page.
            it.setOnFailure { exception ->
                postAdapter.remove(null)
                dismissLoading()
                showToastMessage(exception?.message)
            }
        }
    }

    /**
     * Order matters: currentActivity and overlayIntent are set before anything that reads them,
     * and setupRecyclerView initialises the lateinit postAdapter before the refresh listener or
     * fetchPosts can touch it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        windowManager.defaultDisplay.getRealMetrics(metrics)
        currentActivity = this
        overlayIntent = Intent(this, OverlayService::class.java)
        shareInvite()
        setupRecyclerView()
        fabScreenCast.setOnClickListener {
            showRecordOptions()
        }
        listenToUserData()
        SubscriptionReminder.recordLaunch(this)
        showProfileMenu()
        // The loading indicator shown here is dismissed in both callbacks of fetchSubscription,
        // not by fetchPosts on success.
        showLoading()
        fetchSubscription()
        setupFabAnimation()
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The swipe spinner is hidden at once; the null row added below acts as the
                // progress indicator while the first page reloads.
                swipeRefreshLayout.isRefreshing = false
                postAdapter.clear()
                postAdapter.add(null)
                offset = 0
                fetchPosts(true)
            }
        })
    }


    /**
     * Returns true at once below Android M, where overlay drawing needs no runtime grant.
     * Otherwise, if not yet allowed, it opens the overlay settings screen with request code 5770
     * and returns false, and onActivityResult resumes the flow.
     */
    private fun checkOverlayPermission(): Boolean {
        var canDrawOverlays = true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        if (!Settings.canDrawOverlays(this)) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            startActivityForResult(intent, 5770)
            canDrawOverlays = false
        }
        return canDrawOverlays
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Dispatches on request code only for RESULT_OK. Codes 5769 and 5768 reopen the record options
     * or image selector, 5767 stores capture data and starts the overlay, 9870 and 6788 upload a
     * picked image, and 8643 opens dual-screen recording for a chosen video.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                5769 -> showRecordOptions()
                5767 -> {
                    // Stored in the companion before startService, so the capture data is already
                    // set when the overlay service starts.
                    screenCastIntent = data
                    startService(overlayIntent)
                }
                5768 -> openImageSelector()
                9870 -> {
                    // The picker returns its result as a Parcelable extra named path; its string
                    // form is passed as the local file path to upload.
                    data?.getParcelableExtra<Parcelable>("path")?.let { path ->
                        showLoading()
                        S3Uploader.uploadProfileImage(this, path.toString(), object : TwoTextCallback {
                            override fun onPrimaryText(primary: String) {
                                dismissLoading()
                                // Cache is skipped on reload so the newly uploaded image appears
                                // rather than a cached copy under the same URL.
                                Glide.with(this@HomeActivity).load(StorageUrls.getProfileImageUrl())
                                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.drawable.ic_account)
                                        .into(ivProfile)
                            }

                            override fun onSecondaryText(secondary: String) {
                                dismissLoading()
                                showToast(R.string.error_message)
                            }

                        })
                    }
                }
                6788 -> {
                    data?.getParcelableExtra<Parcelable>("path")?.let { path ->
                        showLoading()
                        // Uploads the picked image as the watermark; only GROWTH users reach this
                        // picker, through uploadWatermark.
                        S3Uploader.uploadPoweredImage(this, File(path.toString()).path, object : TwoTextCallback {
                            override fun onPrimaryText(primary: String) {
                                dismissLoading()
                                showToast(R.string.water_mark_updated)
                            }

                            override fun onSecondaryText(secondary: String) {
                                dismissLoading()
                                showToast(R.string.error_message)
                            }
                        })
                    }
                }
                8643 -> {
                    data?.let {
                        // Uses the single picked URI when present, else the first entry of a
                        // multi-select clip, since the chooser allows multiple selection.
                        startActivity(Intent(this, DualScreenRecordActivity::class.java).putExtra(DualScreenRecordActivity.getSharedVideoUrl(),
                                (data.data ?: data.clipData?.getItemAt(0)?.uri).toString()))
                    }
                }
            }
        } else if (5770 == requestCode) {
            // This branch runs only when the settings screen returned something other than
            // RESULT_OK, so the permission is re-checked directly before continuing to the capture
            // request.
            if (Settings.canDrawOverlays(this)) {
                requestScreenCapture()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-fetches on every resume, so returning from the upgrade or subscription screens
        // refreshes the plan shown in the popup.
        fetchSubscription()
    }

    /**
     * Loads the toolbar avatar and builds a fresh popup on every tap, reading subscription,
     * timestamp and the storage fields at that moment, so values from an unfinished fetch are not
     * shown.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun showProfileMenu() {
        Glide.with(this).load(StorageUrls.getProfileImageUrl()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .placeholder(R.drawable.ic_account).into(ivProfile)
        ivProfile.setOnClickListener {
            val popUpMenu =
                    (this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.
                    menu_settings, null)
            popUpMenu.findViewById<AppCompatTextView>(R.id.tvName).text = FirebaseAuth.getInstance().currentUser?.displayName
            val popUpWindow = PopupWindow(
                    popUpMenu,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popUpWindow.elevation = 16F
            }
            // Outside touches dismiss the popup; most row handlers also dismiss it explicitly
            // before navigating.
            popUpWindow.isOutsideTouchable = true
            popUpWindow.setOnDismissListener { }
            popUpMenu.findViewById<ImageView>(R.id.ivUser).let { imageView ->
                Glide.with(this@HomeActivity).load(StorageUrls.getProfileImageUrl()).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true).placeholder(R.drawable.ic_account).into(imageView)
                imageView.setOnClickListener {
                    popUpWindow.dismiss()
                    openImageSelector()
                }
            }
            popUpMenu.findViewById<AppCompatTextView>(R.id.tvExpireDate).apply {
                // With a subscription it shows "<type> Host". Without one it counts down a 30-day
                // trial: timestamp 10 gives "19 to expire", 29 gives "0 to expire", and 30 or more
                // gives "Expired".
                text = when {
                    subscription == null -> when {
                        timestamp >= 30 -> "Expired"
                        else -> "${29 - timestamp} to expire"
                    }
                    else -> "${subscription?.type} Host"
                }
            }
            popUpMenu.findViewById<TableRow>(R.id.trLogout).setOnClickListener {
                logout()
            }
            popUpMenu.findViewById<TableRow>(R.id.trUpgrade).setOnClickListener {
                startActivity(Intent(this@HomeActivity, UpgradeActivity::class.java).apply {
                    subscription?.let {
                        putExtra(UpgradeActivity.getTypeKey(), it.type.toString())
                    }
                })
                popUpWindow.dismiss()
            }
            popUpMenu.findViewById<TableRow>(R.id.trShare).setOnClickListener {
                showUpgradeDialog()
                popUpWindow.dismiss()
            }
            // The lock icon appears only for users with no GROWTH or SOLO plan whose trial has
            // reached 30 days, matching the upgrade branch of the restore row below.
            popUpMenu.findViewById<ImageView>(R.id.ivRestore).setImageDrawable(ContextCompat.getDrawable(this, when {
                subscription != null && (subscription?.type == PlanType.GROWTH || subscription?.type == PlanType.SOLO) -> R.drawable.ic_delete
                timestamp >= 30 -> R.drawable.ic_restore_lock
                else -> R.drawable.ic_delete
            }))
            // GROWTH, SOLO and in-trial users open the restore screen; users without a plan at 30
            // days or more get the upgrade dialog instead.
            popUpMenu.findViewById<TableRow>(R.id.trRestore).setOnClickListener {
                when {
                    subscription != null && (subscription?.type == PlanType.GROWTH || subscription?.type == PlanType.SOLO) -> {
                        startActivity(Intent(this, RestoreVideoActivity::class.java))
                        popUpWindow.dismiss()
                    }
                    timestamp >= 30 -> {
                        showUpgradeDialog()
                        popUpWindow.dismiss()
                    }
                    else -> {
                        startActivity(Intent(this, RestoreVideoActivity::class.java))
                        popUpWindow.dismiss()
                    }
                }
            }
            popUpMenu.findViewById<TableRow>(R.id.trAnalytics).setOnClickListener {
                showUpgradeDialog()
                popUpWindow.dismiss()
            }
            popUpMenu.findViewById<TableRow>(R.id.trFeatureRequest).setOnClickListener {
                startActivity(Intent(this, FeatureRequestActivity::class.java))
                popUpWindow.dismiss()
            }
            popUpMenu.findViewById<TableRow>(R.id.trFeedBack).setOnClickListener {
                val appId = packageName
                // If no app can handle the store intent, the exception falls through to a web page
                // for the same package id.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appId")))
                } catch (exce: Exception) {
                    startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appId")))
                }
            }


            popUpMenu.findViewById<TableRow>(R.id.trTermsAndConditions).setOnClickListener {
                startActivity(Intent(this, TermsActivity::class.java))
                popUpWindow.dismiss()
            }

            val trWaterMark = popUpMenu.findViewById<TableRow>(R.id.trWatermark)
            val tvWaterMark = popUpMenu.findViewById<AppCompatTextView>(R.id.tvWatermark)
            val ivWatermark = popUpMenu.findViewById<ImageView>(R.id.ivWatermark)
            val ivClearWatermark = popUpMenu.findViewById<ImageView>(R.id.ivClearWatermark)

            // Starts hidden each time the popup is built; the GROWTH branch passes it to
            // WatermarkImageTarget along with the current watermark image.
            ivClearWatermark.visibility = View.GONE

            // Resets the watermark through uploadDefaultPoweredImage; both callbacks post their UI
            // work with runOnUiThread, so it runs on the main thread whichever thread calls back.
            ivClearWatermark.setOnClickListener {
                showLoading()
                S3Uploader.uploadDefaultPoweredImage(this, object : TwoTextCallback {
                    override fun onPrimaryText(primary: String) {
                        runOnUiThread {
                            dismissLoading()
                            ivClearWatermark.visibility = View.GONE
                            showToast(R.string.water_mark_removed_successfully)
                        }
                    }

                    override fun onSecondaryText(secondary: String) {
                        runOnUiThread {
                            // Skips UI work when the activity is already finishing by the time the
                            // failure arrives.
                            if (!isFinishing) {
                                dismissLoading()
                                showToastMessage(secondary)
                            }
                        }
                    }

                })
            }

            // Default icon for every plan except GROWTH, which switches to the plain watermark
            // icon below.
            var drawable = R.drawable.ic_watermark_pro

            // The watermark row is shown only with a subscription. Its click re-reads subscription
            // at tap time: GROWTH opens the picker, and any other plan gets the upgrade dialog.
            subscription?.let {
                trWaterMark.visibility = View.VISIBLE
                when (it.type) {
                    PlanType.GROWTH -> {
                        tvWaterMark.text = getText(R.string.water_mark)
                        drawable = R.drawable.ic_watermark
                        val bitmapRequest = Glide.with(this@HomeActivity).asBitmap()
                        bitmapRequest.load(StorageUrls.poweredImageUrl)
                        bitmapRequest.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                                .into(WatermarkImageTarget(ivClearWatermark))

                    }
                    PlanType.SOLO -> {
                        tvWaterMark.text = getText(R.string.add_watermark)
                    }
                    else -> {
                    }
                }
                ivWatermark.setImageDrawable(ContextCompat.getDrawable(this, drawable))
                trWaterMark.setOnClickListener {
                    when (subscription?.type) {
                        PlanType.GROWTH -> uploadWatermark()
                        else -> showUpgradeDialog()
                    }
                    popUpWindow.dismiss()

                }
            } ?: run {
                trWaterMark.visibility = View.GONE
            }


            popUpMenu.findViewById<TableRow>(R.id.trPrivacyPolicy).setOnClickListener {
                startActivity(Intent(this, PolicyActivity::class.java))
                popUpWindow.dismiss()

            }
            // Request code 6787 matches the @AfterPermissionGranted code on showContacts, so
            // granting contacts access opens the contacts screen automatically.
            popUpMenu.findViewById<TableRow>(R.id.trInviteFriends).setOnClickListener {
                val perms = listOf(Manifest.permission.READ_CONTACTS)
                if (EasyPermissions.hasPermissions(this, *perms.toTypedArray())) {
                    showContacts()
                } else {
                    EasyPermissions.requestPermissions(this, getString(R.string.location_rationale),
                            6787, *perms.toTypedArray())
                }
                popUpWindow.dismiss()
            }

            val tutorialTableRow = popUpMenu.findViewById<TableRow>(R.id.trTutorial)
            val tutorialSwitch = popUpMenu.findViewById<SwitchCompat>(R.id.scTutorial)

            // A true isFirstTime shows the switch checked with the disable label; otherwise it is
            // unchecked with the enable label.
            val text = if (OnboardingPrefs.isFirstTime(this)) {
                tutorialSwitch.isChecked = true
                R.string.disable_tutorial
            } else {
                tutorialSwitch.isChecked = false
                R.string.enable_tutorial
            }

            tutorialSwitch.text = getText(text)
            // Tapping the switch flips both onboarding flags. Turning the tutorial on also marks
            // the FAB flag and starts showFabTutorial at once, closing the popup.
            tutorialSwitch.setOnClickListener {
                val switchText = if (OnboardingPrefs.isFirstTime(this)) {
                    tutorialSwitch.isChecked = false
                    OnboardingPrefs.clearFirstTime(this)
                    OnboardingPrefs.clearFabFirstTime(this)
                    R.string.enable_tutorial
                } else {
                    tutorialSwitch.isChecked = true
                    OnboardingPrefs.markFirstTimeDone(this)
                    OnboardingPrefs.markFabFirstTimeShown(this)
                    showFabTutorial()
                    popUpWindow.dismiss()
                    R.string.disable_tutorial
                }
                tutorialSwitch.text = getText(switchText)

            }

            // Tapping the row only flips the first-time flag and label; unlike the switch, it
            // leaves the FAB flag alone and starts no tutorial.
            tutorialTableRow.setOnClickListener {
                val switchText = if (OnboardingPrefs.isFirstTime(this)) {
                    tutorialSwitch.isChecked = false
                    OnboardingPrefs.clearFirstTime(this)
                    R.string.enable_tutorial
                } else {
                    tutorialSwitch.isChecked = true
                    OnboardingPrefs.markFirstTimeDone(this)
                    R.string.disable_tutorial
                }
                tutorialSwitch.text = getText(switchText)
            }
            Glide.with(this).load(StorageUrls.getProfileImageUrl()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                    .placeholder(R.drawable.ic_account).into(ivProfile)
            val seekBar = popUpMenu.findViewById<SeekBar>(R.id.sbStorage)
            val tvFreeSpace = popUpMenu.findViewById<AppCompatTextView>(R.id.tvFreeSpace)
            // Consuming every touch makes the bar display-only, so the user cannot drag the usage
            // indicator.
            seekBar.setOnTouchListener { _, _ -> true }
            // Hundredths are turned back into whole units: totalStorage 10000 and usedStorage 2500
            // give "75.0 GB free", and the bar's max and progress use the same raw values.
            tvFreeSpace.text = "${((totalStorage - usedStorage) / 100.toDouble())} GB free"
            seekBar.max = totalStorage
            seekBar.progress = usedStorage
            // Anchored to the top-end corner of the window, 10 pixels in from each edge.
            popUpWindow.showAtLocation(ivProfile, Gravity.TOP or Gravity.END, 10, 10)
        }
    }

    /**
     * 6788 serves both as the permission request code, so a grant re-enters this method, and as
     * the activity request code whose result uploads the watermark.
     */
    @AfterPermissionGranted(6788)
    private fun uploadWatermark() {
        val perms = listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (EasyPermissions.hasPermissions(this, *perms.toTypedArray())) {
            val intent = Intent(this@HomeActivity, ImagePickerActivity::class.java)
            intent.putExtra(ImagePickerActivity.EXTRA_PICKER_OPTION, ImagePickerActivity.REQUEST_GALLERY_IMAGE)
            // Quality 50 and a locked 1:1 aspect ratio are passed to the picker for the watermark
            // image.
            intent.putExtra(ImagePickerActivity.EXTRA_IMAGE_QUALITY, 50)
            intent.putExtra(ImagePickerActivity.EXTRA_LOCK_ASPECT_RATIO, true)
            intent.putExtra(ImagePickerActivity.EXTRA_ASPECT_RATIO_X, 1)
            intent.putExtra(ImagePickerActivity.EXTRA_ASPECT_RATIO_Y, 1)
            startActivityForResult(intent, 6788)
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.location_rationale),
                    6788, *perms.toTypedArray())
        }
    }

    /**
     * Sets up a two-column grid whose loading row spans both columns, adds the null loading
     * placeholder that fetchPosts later removes, and requests the first page with reload set.
     */
    private fun setupRecyclerView() {
        val gridLayoutManager = GridLayoutManager(this, 2)
        rvPosts.layoutManager = gridLayoutManager

        postAdapter = PostAdapter(this, rvPosts, this)
        rvPosts.adapter = postAdapter
        postAdapter.add(null)
        // Regular posts take one of the two columns and the loading row takes the full width.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (postAdapter.getItemViewType(position)) {
                    EndlessRecyclerAdapter.typeItem -> 1
                    EndlessRecyclerAdapter.TYPE_LOADING -> 2
                    else -> -1
                }
            }
        }
        fetchPosts(true)
    }

    /**
     * Needs storage, camera, audio and contacts permissions before opening the recorder; a grant
     * under code 6870 re-enters this method.
     */
    @AfterPermissionGranted(6870)
    private fun videoMerge() {
        val perms = listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS)
        if (EasyPermissions.hasPermissions(this, *perms.toTypedArray())) {
            startActivity(Intent(this, RecordActivity::class.java))
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.location_rationale),
                    6870, *perms.toTypedArray())
        }
    }

    /**
     * Reached from the invite row once contacts permission is held, or through EasyPermissions
     * after code 6787 is granted.
     */
    @AfterPermissionGranted(6787)
    private fun showContacts() {
        startActivity(Intent(this, ContactsActivity::class.java))
    }

    /**
     * First step of the screencast chain: runtime permissions (code 5769), then overlay permission
     * (5770 through settings), then the capture request (5767), whose result starts the overlay
     * service.
     */
    @AfterPermissionGranted(5769)
    private fun screenCast() {
        val perms = listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS)
        if (EasyPermissions.hasPermissions(this, *perms.toTypedArray())) {
            if (checkOverlayPermission()) {
                requestScreenCapture()
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.location_rationale),
                    5769, *perms.toTypedArray())
        }
    }

    /**
     * Non-cancelable dialog, so it closes only through its close icon or one of its buttons, each
     * of which dismisses it.
     */
    private fun showUpgradeDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_upgrade)
        dialog.findViewById<ImageView>(R.id.ivClose).setOnClickListener(CloseDialogClickListener(dialog))
        dialog.findViewById<MaterialButton>(R.id.btnTryGrowthHost).setOnClickListener {
            startActivity(Intent(this, SubscriptionActivity::class.java).apply {
                // Kotlin turns a null type into the text "null", so without a subscription the
                // current-type extra holds that text.
                putExtra(UpgradeActivity.getTypeKey(), subscription?.type.toString())
                putExtra(UpgradeActivity.getSelectedKey(), PlanType.GROWTH.toString())
            })
            dialog.dismiss()
        }
        dialog.findViewById<TextView>(R.id.tvViewAllUpGrads).setOnClickListener {
            startActivity(Intent(this@HomeActivity, UpgradeActivity::class.java).apply {
                subscription?.let {
                    putExtra(UpgradeActivity.getTypeKey(), it.type.toString())
                }
            })
            dialog.dismiss()
        }

        //setting profile image
        dialog.findViewById<CircleImageView>(R.id.ivProfile).let { view ->
            Glide.with(this).load(StorageUrls.getProfileImageUrl()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                    .placeholder(R.drawable.ic_account).into(view)
        }
        dialog.show()
    }

    /**
     * Called from onCreate and onResume. On success it updates subscription, storage and
     * timestamp, then computes the storage quota and usage inside a BackgroundTask; the popup
     * reads these fields when next opened.
     */
    private fun fetchSubscription() {
        val subscriptionCall = ApiClient.service.getSubscription()
        enqueueWith(subscriptionCall) {
            it.setOnSuccess { response ->
                dismissLoading()
                if (!response.isSuccessful || response.body() == null) {
                    return@setOnSuccess
                }
                val result = response.body()!!
                if (result.success) {
                    subscription = result.data
                    storage = result.storage
                    // With no storage record or creation date, the current time is subtracted from
                    // itself, giving 0 days. A record created 45 days ago gives timestamp 45.
                    val elapsed =
                            Date().time -
                                    (storage?.createdDateTime?.time ?: Date().time)
                    timestamp = TimeUnit.MILLISECONDS.toDays(elapsed)
                    BackgroundTask {
                        try {
                            // Plan quotas: GROWTH 100, SOLO 30, and without a plan 100 during the
                            // trial or 0 once timestamp reaches 30.
                            val allStorage = when (subscription?.type) {
                                PlanType.GROWTH -> 100
                                PlanType.SOLO -> 30
                                else -> when {
                                    timestamp >= 30 -> 0
                                    else -> 100
                                }
                            }

                            val bytes = S3Uploader.totalPostSize(this@HomeActivity)

                            // Any exception leaves both fields at their previous values, which
                            // start at 0.
                            totalStorage = allStorage * 100
                            // Byte total is divided by 1073741824 and scaled by 100 to match
                            // totalStorage's hundredths.
                            usedStorage = ((bytes / 1073741824) * 100).toInt()


                        } catch (exception: Exception) {
                            // ignore
                        }
                    }.execute()
                }
            }
            it.setOnFailure {
                dismissLoading()
            }
        }
    }

    /**
     * Scrolling down hides the FAB and slides it below its position; scrolling up shows it and
     * slides it back. The visibility checks stop the animation from restarting on every scroll
     * event.
     */
    private fun setupFabAnimation() {
        rvPosts.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                when {
                    dy > 0 && fabScreenCast.visibility == View.VISIBLE -> {
                        fabScreenCast.visibility = View.GONE
                        // Moves the FAB down by its own height plus 36 pixels over 500 ms.
                        val animate = TranslateAnimation(
                                0F,
                                0F,
                                0f,
                                (fabScreenCast.height + (24 + 12)).toFloat())
                        animate.duration = 500
                        // fillAfter keeps the view at the end position of the animation instead of
                        // snapping back.
                        animate.fillAfter = true
                        fabScreenCast.startAnimation(animate)
                    }
                    dy < 0 && fabScreenCast.visibility != View.VISIBLE -> {
                        fabScreenCast.visibility = View.VISIBLE
                        val animate = TranslateAnimation(
                                0F,
                                0F,
                                (fabScreenCast.height + (24 + 12)).toFloat(),
                                0F)
                        animate.duration = 500
                        animate.fillAfter = true
                        fabScreenCast.startAnimation(animate)
                    }
                }
            }
        })
    }

    /**
     * Camera capture with a locked 1:1 ratio and the bitmap capped at 1000 x 1000. It shares
     * request code 9870 with the gallery picker, so both results upload as the profile image.
     */
    private fun openCameraImagePicker() {
        val intent = Intent(this@HomeActivity, ImagePickerActivity::class.java)
        intent.putExtra(ImagePickerActivity.EXTRA_PICKER_OPTION,
                ImagePickerActivity.REQUEST_IMAGE_CAPTURE)
        intent.putExtra(ImagePickerActivity.EXTRA_LOCK_ASPECT_RATIO, true)
        intent.putExtra(ImagePickerActivity.EXTRA_ASPECT_RATIO_X, 1)
        intent.putExtra(ImagePickerActivity.EXTRA_ASPECT_RATIO_Y, 1)
        intent.putExtra(ImagePickerActivity.EXTRA_SET_BITMAP_MAX_SIZE, true)
        intent.putExtra(ImagePickerActivity.EXTRA_BITMAP_MAX_WIDTH, 1000)
        intent.putExtra(ImagePickerActivity.EXTRA_BITMAP_MAX_HEIGHT, 1000)
        startActivityForResult(intent, 9870)
    }

    private fun openSingleImagePicker() {
        val intent = Intent(this@HomeActivity, ImagePickerActivity::class.java)
        intent.putExtra(ImagePickerActivity.EXTRA_PICKER_OPTION, ImagePickerActivity.REQUEST_GALLERY_IMAGE)
        intent.putExtra(ImagePickerActivity.EXTRA_LOCK_ASPECT_RATIO, true)
        intent.putExtra(ImagePickerActivity.EXTRA_ASPECT_RATIO_X, 1)
        intent.putExtra(ImagePickerActivity.EXTRA_ASPECT_RATIO_Y, 1)
        startActivityForResult(intent, 9870)
    }

    /**
     * Needs camera, storage and audio permissions before offering camera or gallery; code 5768
     * brings a grant back here, and so does a RESULT_OK with that code in onActivityResult.
     */
    @AfterPermissionGranted(5768)
    private fun openImageSelector() {
        val perms = arrayOf(
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        if (EasyPermissions.hasPermissions(this@HomeActivity, *perms)) {
            ImagePickerActivity.showImagePickerOptions(this, object : ImagePickerActivity.PickerOptionListener {
                override fun onTakeCameraSelected() {
                    openCameraImagePicker()
                }

                override fun onChooseGallerySelected() {
                    openSingleImagePicker()
                }

            })
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.camera_and_storage_rationale),
                    5768, *perms)
        }
    }

    /**
     * Non-cancelable chooser for the recording flows. Video merge and gallery selection stop the
     * overlay service first, while dual screen goes through the screencast permission chain.
     */
    private fun showRecordOptions() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_select_record_type)
        dialog.findViewById<ImageView>(R.id.ivClose).setOnClickListener(DismissDialogClickListener(dialog))
        dialog.findViewById<RelativeLayout>(R.id.rlVideoMerge).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
                if (overlayIntent != null) {
                    stopService(overlayIntent)
                }
                videoMerge()
            }
        })

        val rlDualScreen = dialog.findViewById<RelativeLayout>(R.id.rlDualScreen)
        rlDualScreen.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
                screenCast()
            }
        })
        dialog.findViewById<RelativeLayout>(R.id.rlVideoSelectMerge).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
                if (overlayIntent != null) {
                    stopService(overlayIntent)
                }
                selectVideoFromGallery()
            }
        })
        dialog.findViewById<TextView>(R.id.tvWatchTutorial).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Marks the tutorial as requested and clears the cached dialog, so
                // showNewUserDialog rebuilds it in video mode.
                OnboardingPrefs.setTutorialShown(this@HomeActivity, true)
                dialog.dismiss()
                newUserDialog = null
                showNewUserDialog()
            }
        })
        // Posting defers the tap target until after dialog.show() below has run, so the
        // dialog.isShowing check can pass on the first open.
        Handler().post {
            if (OnboardingPrefs.isFabFirstTime(this) && dialog.isShowing) {
                val target = TapTarget.forView(rlDualScreen,
                        getString(R.string.select_recording_function),
                        getString(R.string.dual_screencast_description))
                target.outerCircleColor(R.color.colorAccent)
                target.outerCircleAlpha(0.96f)
                target.targetCircleColor(R.color.clouds)
                target.titleTextSize(36)
                target.titleTextColor(R.color.clouds)
                target.descriptionTextSize(24)
                target.descriptionTextColor(R.color.midnight)
                target.textColor(R.color.midnight)
                target.drawShadow(true)
                target.cancelable(false)
                target.tintTarget(false)
                target.transparentTarget(false)
                target.textTypeface(ResourcesCompat.getFont(this, R.font.monarcha_regular))
                target.targetRadius(40)
                // Tapping the highlighted option clears the FAB first-time flag and starts the
                // screencast chain directly.
                TapTargetView.showFor(dialog, target, object : TapTargetView.Listener() {
                    override fun onTargetClick(tapTargetView: TapTargetView) {
                        super.onTargetClick(tapTargetView)
                        OnboardingPrefs.clearFabFirstTime(this@HomeActivity)
                        dialog.dismiss()
                        screenCast()
                    }
                })
            }
        }
        dialog.show()
    }

    /**
     * Opens a chooser for mp4 videos with multiple selection allowed; the result arrives under
     * 8643. A permission grant under code 6871 re-enters this method.
     */
    @AfterPermissionGranted(6871)
    private fun selectVideoFromGallery() {
        val perms = listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS)
        if (EasyPermissions.hasPermissions(this, *perms.toTypedArray())) {
            val intent = Intent()
            intent.type = "video/mp4"
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(intent, "Select videos"), 8643)
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.location_rationale),
                    6871, *perms.toTypedArray())
        }
    }

    /**
     * Called back by the adapter through ActionCallback: it adds the loading row first, because
     * fetchPosts removes one in both outcomes, then requests the page at the current offset.
     */
    override fun onComplete() {
        postAdapter.add(null)
        fetchPosts()
    }

    /**
     * Highlights the FAB only while the FAB first-time flag is set; tapping the highlight opens
     * the recording options.
     */
    private fun showFabTutorial() {
        if (OnboardingPrefs.isFabFirstTime(this)) {
            val target = TapTarget.forView(fabScreenCast,
                    getString(R.string.add_a_video),
                    getString(R.string.click_here_to_add_a_new_screencast_video))
            target.outerCircleColor(R.color.colorAccent)
            target.outerCircleAlpha(0.96f)
            target.targetCircleColor(R.color.clouds)
            target.titleTextSize(36)
            target.titleTextColor(R.color.clouds)
            target.descriptionTextSize(24)
            target.descriptionTextColor(R.color.midnight)
            target.textColor(R.color.midnight)
            target.drawShadow(true)
            target.cancelable(false)
            target.tintTarget(false)
            target.transparentTarget(false)
            target.textTypeface(ResourcesCompat.getFont(this, R.font.monarcha_regular))
            target.targetRadius(40)
            TapTargetView.showFor(this, target, object : TapTargetView.Listener() {
                override fun onTargetClick(tapTargetView: TapTargetView) {
                    super.onTargetClick(tapTargetView)
                    showRecordOptions()
                }
            })
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // When a permission was denied with "don't ask again", only the app settings screen can
        // grant it, so that dialog is offered.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }


    /**
     * Builds and shows the onboarding dialog only when no cached instance exists. A tutorial
     * request switches it from the details layout to the video, which plays once prepared and
     * swaps back to the details when finished.
     */
    private fun showNewUserDialog() {
        if (newUserDialog == null) {
            newUserDialog = Dialog(this)
            newUserDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            newUserDialog?.setCancelable(false)
            newUserDialog?.setContentView(R.layout.dialog_new_user)
            val detailsLayout = newUserDialog?.findViewById<RelativeLayout>(R.id.rlDetails)
            val videoView = newUserDialog?.findViewById<VideoView>(R.id.videoView)
            val videoViewLayout = newUserDialog?.findViewById<LinearLayout>(R.id.llVideoView)
            if (OnboardingPrefs.isTutorialShown(this)) {
                videoViewLayout?.visibility = View.VISIBLE
                detailsLayout?.visibility = View.GONE

                videoView?.let { videoPlayer ->
                    val url = "https://setup-bucket.example/tutorial.mp4"
                    videoPlayer.setMedia(Uri.parse(url))
                    videoPlayer.setOnPreparedListener { videoPlayer.start() }
                    videoPlayer.setOnCompletionListener(object : OnCompletionListener {
                        override fun onCompletion() {
                            OnboardingPrefs.setTutorialShown(this@HomeActivity)
                            videoViewLayout?.visibility = View.GONE
                            detailsLayout?.visibility = View.VISIBLE
                        }
                    })
                }
            } else {
                detailsLayout?.visibility = View.VISIBLE
                videoViewLayout?.visibility = View.GONE
            }
            val profileImage = newUserDialog?.findViewById<CircleImageView>(R.id.ivProfile)
            Glide.with(this@HomeActivity).load(StorageUrls.getProfileImageUrl()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                    .placeholder(R.drawable.ic_account).into(profileImage!!)
            newUserDialog?.findViewById<ImageView>(R.id.ivClose)?.setOnClickListener {
                newUserDialog?.dismiss()
            }
            // Leads straight into the recording options so a new user can start a first recording.
            newUserDialog?.findViewById<MaterialButton>(R.id.btnClickHere)?.setOnClickListener {
                newUserDialog?.dismiss()
                showRecordOptions()
            }
            newUserDialog?.show()
        }
    }
}
