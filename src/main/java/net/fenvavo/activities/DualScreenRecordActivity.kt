/*
 * Hosts a single DualVideoFragment in frameLayout and exposes the running instance through
 * current. When the intent carries a Uri string under the SHARED_VIDEO_URL key, that file's path
 * goes to the fragment. The fragment is added only on a fresh start, because the fragment manager
 * restores it after recreation.
 */
package net.fenvavo.activities

import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import net.fenvavo.R
import net.fenvavo.fragments.DualVideoFragment
import net.fenvavo.util.FilePaths
import net.fenvavo.util.FileUtils

// Records the second clip over the first one: the gallery video of the extra, else the first clip
class DualScreenRecordActivity : BaseActivity() {
    companion object {
        var current: DualScreenRecordActivity? = null
        private var sharedVideoUrl = "SHARED_VIDEO_URL"
        fun getSharedVideoUrl() = sharedVideoUrl
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dual_screen_record)
        current = this
        FilePaths.createAppDir(this)
        val url = intent.getStringExtra(getSharedVideoUrl())

        if (savedInstanceState == null) {
            val fragment = DualVideoFragment()
            if (url != null) {
                fragment.setVideoPath(FileUtils.getFileFromUri(this, Uri.parse(url)).path)
                fragment.setVideoSource("Gallery")
            }
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.frameLayout, fragment, DualVideoFragment::class.java.simpleName)
            transaction.commit()
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
    }

    fun slideInFromRight() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left)
    }

    override fun onDestroy() {
        // Cleared only while it still points here. A newer instance sets current in its own
        // onCreate, and an older instance's later onDestroy must not wipe it.
        if (current === this) current = null
        super.onDestroy()
    }
}
