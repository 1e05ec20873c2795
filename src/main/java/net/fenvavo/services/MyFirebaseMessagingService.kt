/*
 * Turns incoming Firebase Cloud Messaging messages that carry a notification payload into a local
 * system notification. onMessageReceived passes the payload's title and body to showNotification,
 * which on Android 8.0 and later first registers a high-importance channel with the id
 * "notification", then posts through that channel. Messages without a notification payload are
 * ignored.
 */
package net.fenvavo.services

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import net.fenvavo.R

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private fun showNotification(title: String?, message: String?) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one; only the name
            // and description may be updated, so each message replaces the description.
            val notificationChannel = NotificationChannel("notification", "My Notifications", NotificationManager.IMPORTANCE_HIGH)

            // Configure the notification channel.
            notificationChannel.description = message
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            // Pattern: wait 0 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
            notificationChannel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            notificationChannel.enableVibration(true)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // Below Android 8.0, NotificationCompat ignores the channel id.
        val notificationBuilder = NotificationCompat.Builder(this, "notification")
        notificationBuilder.setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.drawable.ic_fenvavo_notification)
            .setTicker(title)
            .setContentTitle(title)
            .setContentText(message)
            .setContentInfo(title)

        // The fixed id 1 makes each new message replace the previous notification rather than
        // stack.
        notificationManager.notify(1, notificationBuilder.build())
    }

    @SuppressLint("LongLogTag")
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Check if message contains a notification payload.

        if (remoteMessage.notification != null) {
            showNotification(remoteMessage.notification?.title, remoteMessage.notification?.body)

        }
    }
}
