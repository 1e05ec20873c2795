/*
 * Turns timestamps into display text, either a relative phrase such as "2 days ago" or a localized
 * month, day and year date.
 */
package net.fenvavo.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {

    fun timeAgo(postedTime: Long): String {
        // postedTime is in epoch milliseconds and each unit uses integer division. For a post 90
        // minutes old, hours is 1 and days is 0, giving "1 hour ago".
        val seconds = (Date().time - postedTime) / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        val days = hours / 24

        // Uses the largest non-zero unit
        val count: Long
        val text: String
        if (days > 0) {
            text = "$days day"
            count = days
        } else if (hours > 0) {
            text = "$hours hour"
            count = hours
        } else if (minutes > 0) {
            text = "$minutes minute"
            count = minutes
        } else {
            text = "$seconds second"
            count = seconds
        }

        return (if (count > 1) text + "s" else text) + " ago"
    }

    /**
     * A null date throws on !!, and that exception, like any formatting failure, is caught so the
     * method returns null.
     */
    fun format(date: Date?): String? {
        return try {
            SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(date!!)
        } catch (ex: Exception) {
            null
        }
    }
}
