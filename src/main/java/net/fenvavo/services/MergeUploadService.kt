package net.fenvavo.services

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import net.fenvavo.util.FilePaths
import net.fenvavo.util.NotificationHelper

class MergeUploadService : JobIntentService() {
    var notificationHelper: NotificationHelper? = null
    private var timeInMilliseconds: Long? = 0L
    private lateinit var postTitle: String
    private var currentFile: String? = null
    private var type: String? = null

    private fun clearState() {}

    override fun onHandleWork(intent: Intent) {
        postTitle = intent.getStringExtra("postTitle")
        currentFile = intent.getStringExtra("currentFile")
        timeInMilliseconds = intent.getLongExtra("timeInMilliseconds", 0)
        type = intent.getStringExtra("type")
        FilePaths.getOutputFilePath(this)

        clearState()
    }

    override fun onCreate() {
        super.onCreate()
        notificationHelper = NotificationHelper(this)
    }

    companion object {

        private val notificationId = 102
        val jobId = 1

        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, MergeUploadService::class.java, notificationId, intent)
        }
    }
}
