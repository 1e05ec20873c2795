/*
 * Delivers push messages by starting MyFirebaseMessagingService with the message as its start
 * intent, then checks which messages post a notification. A message with only a sender posts none;
 * one with a gcm.notification title and body posts one on the "notification" channel.
 */
package net.fenvavo

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import net.fenvavo.services.MyFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push messages (MyFirebaseMessagingService), delivered as the messaging stand-in delivers them: the start intent. */
class PushTest : AppTest() {
    /**
     * Each call creates a new service instance and sends one start command with flags 0 and start
     * id 1.
     */
    private fun deliver(message: Intent) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java, message).create().startCommand(0, 1)

    @Test
    fun aMessageWithANotificationIsShownOthersAreNot() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java) as NotificationManager
        deliver(Intent().putExtra("from", "server"))
        assertEquals(0, shadowOf(manager).size())

        deliver(Intent().putExtra("gcm.notification.title", "New plan").putExtra("gcm.notification.body", "Try Growth Host"))
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("notification", shown.channelId)
        assertEquals("New plan", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Try Growth Host", shown.extras.getString(Notification.EXTRA_TEXT))
    }
}
