/*
 * Handles the retry and clear actions for an upload notification. Both actions cancel the
 * notification whose id the intent carries. Retry also passes the file extra back to UploadService
 * as new work. The companion getters return the two action strings that the when branches match
 * against.
 */
package net.fenvavo.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.fenvavo.services.UploadService
import net.fenvavo.util.NotificationHelper
import java.util.Objects

class RetryJobReceiver : BroadcastReceiver() {
    lateinit var mNotificationHelper: NotificationHelper

    companion object {
        private var retryAction: String = "net.fenvavo.ACTION_RETRY"
        private var clearAction: String = "net.fenvavo.ACTION_CLEAR"

        @JvmStatic
        fun getClearAction(): String {
            return clearAction
        }

        @JvmStatic
        fun getRetryAction(): String {
            return retryAction
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        mNotificationHelper = NotificationHelper(context)
        // A missing extra gives 0, so the cancel then targets notification id 0.
        val id: Int = intent.getIntExtra("notificationId",0)
        // Forwarded unchanged on retry, even when it is null.
        val mFile = intent.getStringExtra("mFile")

        // Dismiss notification
        when (Objects.requireNonNull(intent.action)) {
            retryAction -> {
                // The notification is cancelled before the work is enqueued, so it disappears even
                // if the new upload later fails.
                mNotificationHelper.cancelNotification(id)
                val mIntent = Intent(context, UploadService::class.java)
                mIntent.putExtra("mFile", mFile)
                UploadService.enqueueWork(context, mIntent)
            }
            clearAction -> mNotificationHelper.cancelNotification(id)
        }
    }
}
