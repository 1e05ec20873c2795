/*
 * Moves user media to and from S3 with Cognito credentials. Profile and powered images are
 * uploaded as public-read objects under the signed-in user's folder, the powered image can be
 * deleted on a background task, and the total size of the user's posts can be summed. Each
 * operation builds its own credentials provider and S3 client. Results go to a TwoTextCallback,
 * with the primary text for success and the secondary text for errors.
 */
package net.fenvavo.util

import android.content.Context
import android.net.Uri
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.CannedAccessControlList
import com.amazonaws.services.s3.model.ListObjectsRequest
import com.google.firebase.auth.FirebaseAuth
import net.fenvavo.callbacks.TwoTextCallback
import java.io.File

object S3Uploader {

    /**
     * Reports the object key once a transfer reaches COMPLETED and the error message on failure;
     * progress and all other states are ignored.
     */
    class UploadListener(private val listener: TwoTextCallback, private val key: String)
        : TransferListener {
        override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {}

        override fun onStateChanged(id: Int, state: TransferState) {
            if (TransferState.COMPLETED == state) listener.onPrimaryText(key)
        }

        override fun onError(id: Int, ex: Exception) { listener.onSecondaryText(ex.message) }
    }

    private fun uploadFile(context: Context,
                           listener: TwoTextCallback,
                           bucket: String, key: String,
                           filePath: String) {
        val credentialsProvider = CognitoCachingCredentialsProvider(
                context,
                "YOUR_COGNITO_IDENTITY_POOL_ID",
                Regions.US_EAST_2)

        val s3Client = AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_EAST_2))

        val transferUtility = TransferUtility.builder()
                .context(context)
                .s3Client(s3Client)
                .defaultBucket("s3.clipstudio.example")
                .build()

        // Starts an asynchronous transfer with a public-read ACL, and the listener is attached to
        // the returned observer afterward.
        transferUtility.upload(
                bucket,
                key,
                File(filePath),
                CannedAccessControlList.PublicRead)
                .setTransferListener(UploadListener(listener, key))
    }

    /**
     * Makes blocking S3 list calls, so it must run off the main thread. It pages through every
     * object under posts/ plus the user's uid for as long as the listing is truncated, and returns
     * the summed size in bytes. For example, objects of 1000 and 2500 bytes give 3500.0.
     */
    fun totalPostSize(context: Context): Double {
        val credentialsProvider = CognitoCachingCredentialsProvider(
                context,
                "YOUR_COGNITO_IDENTITY_POOL_ID",
                Regions.US_EAST_2)

        val s3Client = AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_EAST_2))
        val listObjectsRequest = ListObjectsRequest()
        listObjectsRequest.bucketName = "s3.media-uploads.example"
        listObjectsRequest.prefix = "posts/" + FirebaseAuth.getInstance().currentUser?.uid
        var objects = s3Client.listObjects(listObjectsRequest)
        var total = 0.0
        while (true) {
            for (objectSummary in objects.objectSummaries) {
                total += "${objectSummary.size}".toDouble()
            }
            if (!objects.isTruncated) break
            objects = s3Client.listNextBatchOfObjects(objects)
        }
        return total
    }

    /**
     * Requires a signed-in user. Uri.parse(...).path turns a file URI or a plain path into a
     * filesystem path, and because the key name is fixed, every upload for a user targets the same
     * object.
     */
    fun uploadProfileImage(context: Context, outputFilePath: String, listener: TwoTextCallback) {
        uploadFile(
                context,
                listener,
                "s3.clipstudio.example/users/${FirebaseAuth.getInstance().currentUser!!.uid}",
                FilePaths.profileImageName(),
                Uri.parse(outputFilePath).path!!)
    }

    fun uploadDefaultPoweredImage(context: Context, listener: TwoTextCallback) {
        BackgroundTask(DefaultPoweredImageUploader(context, listener)).execute()
    }

    /**
     * Works like uploadProfileImage but stores the file under the powered image name.
     */
    fun uploadPoweredImage(context: Context, outputFilePath: String, listener: TwoTextCallback) {
        uploadFile(
                context,
                listener,
                "s3.clipstudio.example/users/${FirebaseAuth.getInstance().currentUser!!.uid}",
                FilePaths.poweredImageName(),
                Uri.parse(outputFilePath).path!!)
    }

    /**
     * Deletes the user's powered image object synchronously. It reports an empty primary text on
     * success and the exception message as secondary text on any failure.
     */
    private class DefaultPoweredImageUploader(private val context: Context,
                                              private val listener: TwoTextCallback)
        : Function0<Unit> {
        override fun invoke() {
            try {
                val credentialsProvider = CognitoCachingCredentialsProvider(
                        context,
                        "YOUR_COGNITO_IDENTITY_POOL_ID",
                        Regions.US_EAST_2)

                val s3Client = AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_EAST_2))

                s3Client.deleteObject("s3.clipstudio.example", "users/" + FirebaseAuth.getInstance().currentUser?.uid +
                        "/powered_fenvavo.png")
                listener.onPrimaryText("")
            } catch (ex: Exception) {
                listener.onSecondaryText(ex.message)
            }
        }
    }
}
