/*
 * Turns upload broadcasts into notifications. The intent's action selects one of three outcomes: a
 * progress notification, a cancel, or a success notification that opens HomeActivity when tapped.
 * Each call makes a new NotificationHelper and reads the id, progress and optional text extras
 * before checking the action. Built notifications are shown under the fixed companion id, while
 * cancels use the id taken from the intent.
 */
package net.fenvavo.receiver

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import net.fenvavo.R
import net.fenvavo.activities.HomeActivity
import net.fenvavo.util.NotificationHelper
import java.util.Objects

class FileProgressReceiver : BroadcastReceiver() {
    lateinit var mNotificationHelper: NotificationHelper
    lateinit var notification: NotificationCompat.Builder
    override fun onReceive(mContext: Context, intent: Intent) {
        mNotificationHelper = NotificationHelper(mContext)
        // Defaults to 1 when the extra is missing, which is the same value as the companion
        // notificationId used for showing.
        val id = intent.getIntExtra(
            "notificationId", 1
        )
        val progress = intent.getIntExtra("progress", 0)
        // Text under the "Merging" key replaces the default in-progress string, and only the
        // progress branch uses it.
        var inProgress = intent.getStringExtra("Merging")
        if (inProgress == null) {
            inProgress = mContext.getString(R.string.in_progress)
        }
        // requireNonNull throws when the intent has no action, rather than falling through to the
        // else branch.
        when (Objects.requireNonNull(intent.action)) {
            progressNotificationAction -> {
                val title = mContext.getString(R.string.uploading)
                notification = mNotificationHelper.buildProgressNotification(title, inProgress, progress)
            }
            clearNotificationAction -> {
                mNotificationHelper.cancelNotification(id)
                // Returning here skips showNotification, because this branch never assigns the
                // lateinit notification, and reading it unset would throw.
                return
            }
            uploadedAction -> {
                val mIntent = Intent(mContext, HomeActivity::class.java)
                // Request code 0 with FLAG_UPDATE_CURRENT makes every success notification share
                // one PendingIntent, whose extras are updated each time.
                val resultPendingIntent = PendingIntent.getActivity(
                    mContext, 0,
                    mIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                val title = mContext.getString(R.string.message_upload_success)
                val subText = mContext.getString(R.string.file_upload_successful)
                notification = mNotificationHelper.buildNotification(title, subText, resultPendingIntent)
            }
            else -> return
        }
        // Uses the companion notificationId (1), not the id read from the intent.
        mNotificationHelper.showNotification(notificationId, notification)
    }

    companion object {
        private var clearNotificationAction: String = "net.fenvavo.ACTION_CLEAR_NOTIFICATION"
        private var progressNotificationAction: String = "net.fenvavo.ACTION_PROGRESS_NOTIFICATION"
        private var uploadedAction: String = "net.fenvavo.ACTION_UPLOADED"
        private var notificationId: Int = 1
    }
}
