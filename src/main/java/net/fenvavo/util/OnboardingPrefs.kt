/*
 * Reads and writes onboarding flags and the saved subscription type in the app's default
 * SharedPreferences, using one key per value. Each getter falls back to a default when its key was
 * never written: false for most flags, true for "tutorial", and null for the subscription type.
 * Writers use the core-ktx edit block, which applies each change asynchronously as its own edit.
 */
package net.fenvavo.util

import android.content.Context
import androidx.core.content.edit
import androidx.preference.PreferenceManager

class OnboardingPrefs {
    companion object {

        fun isFabFirstTime(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fab_first_time", false)
        }

        fun isTutorialShown(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tutorial", true)
        }

        fun isFirstTime(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("first_time", false)
        }

        fun isOnBoarding(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("onBoarding", false)
        }

        fun getSubscriptionType(context: Context): String? {
            return PreferenceManager.getDefaultSharedPreferences(context).getString("subscription_type", null)
        }

        /**
         * Called without an argument it stores false, so isTutorialShown then returns false
         * instead of its default of true.
         */
        fun setTutorialShown(context: Context, tutorial:Boolean = false) {
            PreferenceManager.getDefaultSharedPreferences(context).edit { putBoolean("tutorial", tutorial) }
        }

        fun markFabFirstTimeShown(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit { putBoolean("fab_first_time", true) }
        }

        fun markFirstTimeDone(context: Context) {
            // Writes the onBoarding flag first and first_time second, as two separate edits.
            markOnBoardingDone(context)
            PreferenceManager.getDefaultSharedPreferences(context).edit { putBoolean("first_time", true) }
        }

        fun saveSubscriptionType(context: Context, subscriptionType:String) {
            PreferenceManager.getDefaultSharedPreferences(context).edit { putString("subscription_type", subscriptionType) }
        }

        fun markOnBoardingDone(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit { putBoolean("onBoarding", false) }
        }

        fun clearFabFirstTime(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit { putBoolean("fab_first_time", false) }
        }

        fun clearFirstTime(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit { putBoolean("first_time", false) }
        }

        fun clearOnBoarding(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit { putBoolean("onBoarding", false) }
        }

        fun clearUserData(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit { remove("subscription_type") }
        }

        /**
         * Sets three flags to false but leaves "tutorial" and subscription_type untouched;
         * clearUserData is the method that removes subscription_type.
         */
        fun clearPreferences(context: Context) {
            clearFirstTime(context)
            clearFabFirstTime(context)
            clearOnBoarding(context)
        }
    }
}
