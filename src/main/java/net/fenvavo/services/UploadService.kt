/*
 * Uploads the merged output file to S3 under the signed-in user's folder, then records it as a
 * post through the app's API, reporting progress, success and failure by broadcasts and
 * notifications. onHandleWork builds an S3 client from Cognito credentials, starts the transfer
 * and then blocks on a latch; the upload error handler and both outcomes of the API call count
 * that latch down, ending the job. Progress and completion go as broadcasts to
 * FileProgressReceiver under progressNotificationId, while a failure clears that notification and
 * posts another under retryNotificationId with Retry and Cancel actions handled by
 * RetryJobReceiver. The file field is set by onHandleWork and read by showFailure, so both actions
 * carry the file.
 */
package net.fenvavo.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.CannedAccessControlList
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.util.concurrent.CountDownLatch
import net.fenvavo.R
import net.fenvavo.activities.HomeActivity
import net.fenvavo.api.ApiClient
import net.fenvavo.api.enqueueWith
import net.fenvavo.api.onFailure
import net.fenvavo.api.onSuccess
import net.fenvavo.models.Post
import net.fenvavo.receiver.FileProgressReceiver
import net.fenvavo.receiver.RetryJobReceiver
import net.fenvavo.util.FilePaths
import net.fenvavo.util.NotificationHelper

class UploadService() : JobIntentService() {
    private var file: File? = null

    /**
     * Set in onCreate, which runs before any onHandleWork call that uses it.
     */
    lateinit var mNotificationHelper: NotificationHelper

    private fun showProgress(progress: Int?) {
        val intent = Intent(this@UploadService, FileProgressReceiver::class.java)
        intent.action = "net.fenvavo.ACTION_PROGRESS_NOTIFICATION"
        intent.putExtra("notificationId", UploadService.progressNotificationId)
        intent.putExtra("progress", progress)
        sendBroadcast(intent)
    }

    private fun showFailure(e: Throwable) {
        // This intent names only an action, no component, so any receiver registered for that
        // action gets it.
        val clearIntent = Intent("net.fenvavo.ACTION_CLEAR_NOTIFICATION")
        clearIntent.putExtra("notificationId", UploadService.progressNotificationId)
        sendBroadcast(clearIntent)

        // Opens HomeActivity
        val resultPendingIntent = PendingIntent.getActivity(
            this,
            0, Intent(this, HomeActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Retry action
        val retryIntent = Intent(this, RetryJobReceiver::class.java)
        retryIntent.putExtra("notificationId", UploadService.retryNotificationId)
        retryIntent.putExtra("mFile", file)
        retryIntent.action = RetryJobReceiver.getRetryAction()

        // Cancel action
        val clearRetryIntent = Intent(this, RetryJobReceiver::class.java)
        clearRetryIntent.putExtra("notificationId", UploadService.retryNotificationId)
        clearRetryIntent.putExtra("mFile", file)
        clearRetryIntent.action = RetryJobReceiver.getClearAction()

        // Both broadcasts use request code 0 but differ by action, so they stay two distinct
        // PendingIntents.
        val pendingRetryIntent = PendingIntent.getBroadcast(this, 0, retryIntent, 0)
        val pendingClearIntent = PendingIntent.getBroadcast(this, 0, clearRetryIntent, 0)

        // Build notification
        val notificationTitle = getString(R.string.error_upload_failed)
        val notificationContent = getString(R.string.message_upload_failed)
        val builder = mNotificationHelper.buildNotification(notificationTitle, notificationContent, resultPendingIntent)

        builder.addAction(android.R.drawable.ic_menu_revert, getString(R.string.retry), pendingRetryIntent)
        builder.addAction(android.R.drawable.ic_menu_revert, getString(R.string.cancel), pendingClearIntent)

        // Display notification
        mNotificationHelper.showNotification(UploadService.retryNotificationId, builder)
    }

    private fun notifyUploaded() {
        // Broadcast completion
        val intent = Intent(this@UploadService, FileProgressReceiver::class.java)
        intent.action = "net.fenvavo.ACTION_UPLOADED"
        intent.putExtra("notificationId", UploadService.progressNotificationId)
        // Progress is fixed at 100 on completion, whatever the last reported percentage was.
        intent.putExtra("progress", 100)
        sendBroadcast(intent)
    }

    override fun onHandleWork(intent: Intent) {
        val postTitle = intent.getStringExtra("postTitle")
        // Defaults to 0 when the extra is missing; the value is stored on the post as its size.
        val fileSize = intent.getLongExtra("fileSize", 0)
        val timeInMilliseconds = intent.getLongExtra("timeInMilliseconds", 0)
        // The file is looked up again from FilePaths instead of being passed in the intent.
        file = FilePaths.getOutputFile(this)

        if (file == null || !file!!.exists())
            // Returns before any upload starts and before the latch exists, so the job ends at
            // once.
            return showFailure(Throwable("No file found"))

        // The same name is stored on the post, linking the post to the uploaded object.
        val fileName = FilePaths.randomFileName()
        val auth = FirebaseAuth.getInstance()
        // Throws if no user is signed in, ending the job before any upload.
        val userId = auth.currentUser!!.uid
        val bucketPath = "s3.media-uploads.example/posts/$userId"
        // Credentials come from a Cognito identity pool in US_EAST_2 and are cached by the
        // provider.
        val credentialsProvider = CognitoCachingCredentialsProvider(
            this,
            "us-east-2:00000000-0000-0000-0000-000000000000",
            Regions.US_EAST_2
        )
        val s3Client = AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_EAST_2))
        val builder = TransferUtility.builder()
        builder.context(this)
        builder.s3Client(s3Client)
        builder.defaultBucket("s3.media-uploads.example")
        val transferUtility = builder.build()
        // The job ends when the upload and the post are done or failed: the service must outlive the callbacks
        val done = CountDownLatch(1)
        val transferObserver =
            transferUtility.upload(bucketPath, fileName, file!!, CannedAccessControlList.PublicRead)

        transferObserver.setTransferListener(object : TransferListener {
            override fun onProgressChanged(
                id: Int,
                bytesCurrent: Long,
                bytesTotal: Long
            ) {
                // Example: 250,000 of 1,000,000 bytes gives 0.25 × 100 = 25; with bytesTotal 0 and
                // bytesCurrent 0 the float result is NaN, which toInt turns into 0.
                val percent = (bytesCurrent.toFloat() / bytesTotal * 100).toInt()
                showProgress(percent)
            }

            override fun onStateChanged(id: Int, state: TransferState) {
                // Only the COMPLETED state leads on to creating the post.
                if (TransferState.COMPLETED == state) {
                    val post = Post()
                    post.title = postTitle
                    post.fileName = fileName
                    post.size = fileSize
                    post.duration = timeInMilliseconds
                    post.isScreenCast = true

                    ApiClient.service
                        .addPost(post)
                        .enqueueWith {
                            onSuccess { response ->
                                if (response.body()?.success == true) {
                                    notifyUploaded()
                                    // The output file is deleted only after the post is recorded,
                                    // so a failed post keeps it for a retry.
                                    FilePaths.deleteOutputFile(this@UploadService)
                                } else showFailure(Throwable(response.message()))
                                // Counted down in both branches, so either API outcome ends the
                                // job.
                                done.countDown()
                            }

                            onFailure { e ->
                                showFailure(
                                    e!!
                                )
                                done.countDown()
                            }
                        }
                }
            }

            override fun onError(
                id: Int,
                ex: Exception
            ) {
                // A transfer error reports failure and ends the job without creating a post.
                showFailure(ex)
                done.countDown()
            }
        })
        // Blocks the job's worker thread until one countDown, so the service stays alive while the
        // callbacks run elsewhere.
        done.await()
    }

    override fun onCreate() {
        super.onCreate()
        mNotificationHelper = NotificationHelper(this)
    }

    companion object {

        private val progressNotificationId = 1
        private val retryNotificationId = 2
        /**
         * JobIntentService expects the same job id on every enqueue of this class.
         */
        private val jobId = 102

        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, UploadService::class.java, jobId, intent)
        }
    }
}
