package net.fenvavo.util

import android.app.Activity
import android.content.Context
import net.fenvavo.api.ApiClient
import net.fenvavo.api.enqueueWith

/**
 * Counts launches and, once enough launches and days have passed, asks the server about the
 * subscription.
 */
object SubscriptionReminder {

    private var launchCountThreshold = 3
    private var daysUntilPrompt = 1

    fun recordLaunch(activity: Activity) {
        val prefs = activity.getSharedPreferences("subscription", Context.MODE_PRIVATE)
        //check if dont show again is enabled, if so no need to do anything here
        if (prefs.getBoolean("dont_show_again", false)) {
            return
        }

        //If dont show is not enabled, increment the launch count
        val editor = prefs.edit()
        // The count is stored before the threshold check, so the third launch itself triggers the
        // check.
        val launch_count = prefs.getLong("launch_count", 0) + 1
        editor.putLong("launch_count", launch_count)

        //Get the first launch date from shared preferences
        var date_firstLaunch = prefs.getLong("date_first_launch", 0)
        //if its never set then set it to Now.
        //this is the first time user is opening the app
        if (date_firstLaunch == 0L) {
            date_firstLaunch = System.currentTimeMillis()
            editor.putLong("date_first_launch", date_firstLaunch)
        }

        //if launch threshold is met and time has passed
        if (launch_count >= launchCountThreshold) {
            // With daysUntilPrompt = 1 this waits 86,400,000 ms after the first launch. The
            // product is an Int, so it stays in range only up to 24 days.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    daysUntilPrompt * 24 * 60 * 60 * 1000) {
                // Nothing resets the count, so every launch after the threshold asks again.
                checkSubscriptionExpiry(activity)
            }
        }
        // All writes are applied once, asynchronously, after the check has been started.
        editor.apply()
    }

    fun checkSubscriptionExpiry(activity: Activity) {
        val call = ApiClient.service.getSubscription()
        enqueueWith(call) { TrialExpiryCallback(activity)(it) }
    }
}
