/*
 * Names the app's working files. All of them sit in an app-named folder of external app storage
 * except the profile image, which goes in the cache directory. Every file helper rebuilds its
 * location from getAppDirPath, so they all follow whatever that returns.
 */
package net.fenvavo.util

import android.content.Context
import net.fenvavo.R
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID

object FilePaths {

    fun createAppDir(context: Context) {
        try {
            // getExternalFilesDir can return null when shared storage is unavailable; the !! then
            // throws and the catch only logs it.
            val externalFilesDir = context.getExternalFilesDir(context.getString(R.string.app_name))!!
            if (!externalFilesDir.exists()) externalFilesDir.mkdirs()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    fun deleteOutputFile(context: Context) {
        val file = File(getAppDirPath(context), context.getString(R.string.output_file))
        if (file.exists()) file.delete()
    }

    fun getAppDirPath(context: Context): String {
        // Stays empty if the directory lookup fails, and every file helper below inherits that
        // path.
        var path = ""
        try {
            val externalFilesDir = context.getExternalFilesDir(context.getString(R.string.app_name))!!
            path = externalFilesDir.path

        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return path
    }

    fun getFirstFile(context: Context) = File(getAppDirPath(context), context.getString(R.string.first_file))

    fun getFirstFilePath(context: Context) = File(getAppDirPath(context), context.getString(R.string.first_file)).path

    fun getOutputFile(context: Context) = File(getAppDirPath(context), context.getString(R.string.output_file))

    fun getOutputFilePath(context: Context) = File(getAppDirPath(context), context.getString(R.string.output_file)).path

    fun getProfileCachePath(context: Context): String = File(context.cacheDir, profileImageName()).path

    fun getSecondFile(context: Context) = File(getAppDirPath(context), context.getString(R.string.second_file))

    fun getSecondFilePath(context: Context) = File(getAppDirPath(context), context.getString(R.string.second_file)).path

    fun poweredImageName() = "powered_fenvavo.png"

    fun profileImageName() = "profile.jpg"

    /**
     * Reads the first eight bytes of the UUID's text form as a big-endian long and writes it in
     * base 36, so the id may begin with a minus sign.
     */
    fun randomId() = UUID.randomUUID().toString().toByteArray().run {
        val byteBuffer = ByteBuffer.wrap(this)
        byteBuffer.getLong().toString(36)
    }

    fun randomFileName(): String = "clipstudio_${randomId()}.mp4"
}
