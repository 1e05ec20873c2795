/*
 * Builds and posts app notifications through one system NotificationManager, which is looked up
 * lazily and then cached. Constructing the helper registers the channel on Android O and later, so
 * the channel id used by both builders exists once an instance does. Callers take a configured
 * NotificationCompat.Builder from one of the two build methods, may adjust it, then pass it with
 * an id to showNotification. Posting again with the same id replaces that notification, and
 * cancelNotification removes it.
 */
package net.fenvavo.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import net.fenvavo.R

class NotificationHelper(context: Context) : ContextWrapper(context) {

    /**
     * Filled on the first call to getNotificationManager and read only through that method, so the
     * system lookup happens once per instance.
     */
    private var notificationManager: NotificationManager? = null

    private val smallIconRes: Int
        get() = R.drawable.ic_fenvavo_notification

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, getString(R.string.noti_channel_default), NotificationManager.IMPORTANCE_DEFAULT)
            // Clearing the sound keeps the channel silent even though the builders request
            // DEFAULT_ALL, because on O and later the channel's settings take precedence over
            // per-notification defaults.
            channel.setSound(null, null)
            channel.lightColor = Color.GREEN
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val manager = getNotificationManager()
            manager?.createNotificationChannel(channel)
        }
    }

    private fun getNotificationManager(): NotificationManager? {
        if (notificationManager == null) {
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return notificationManager
    }

    fun buildProgressNotification(title: String, content: String, progress: Int): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(applicationContext, channelId)
        builder.setSmallIcon(smallIconRes)
        builder.setColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
        builder.setContentTitle(title)
        builder.setContentText(content)
        builder.setAutoCancel(true)
        builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setVibrate(longArrayOf(0L))
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // The maximum is 100, so progress acts as a percentage; for example, 40 draws the bar 40
        // percent full.
        builder.setProgress(100, progress, false)
        // At exactly 100, setProgress(0, 0, false) removes the bar and leaves a plain notification
        // with the given text.
        if (progress == 100) {
            builder.setProgress(0, 0, false)
            builder.setContentText(content)
        }
        return builder
    }

    fun buildNotification(title: String, content: String, intent: PendingIntent): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(applicationContext, channelId)
        builder.setSmallIcon(smallIconRes)
        builder.setColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
        builder.setContentTitle(title)
        builder.setContentText(content)
        builder.setContentIntent(intent)
        builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setVibrate(longArrayOf(0L))
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        return builder
    }

    fun cancelNotification(id: Int) {
        val notificationManager = getNotificationManager()
        notificationManager?.cancel(id)
    }

    fun showNotification(id: Int, builder: NotificationCompat.Builder) {
        val notificationManager = getNotificationManager()
        notificationManager?.notify(id, builder.build())
    }

    companion object {
        private var channelId = "default"
    }
}
