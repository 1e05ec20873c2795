/*
 * Picks the first screen from the launching Intent: with no string under the VIDEO extra it adds
 * the camera fragment; otherwise it parses that string as a Uri, resolves it to a file through
 * FileUtils, and adds a DualVideoFragment given that file's path and the source label Gallery. The
 * back icon just delegates to onBackPressed.
 */
package net.fenvavo.activities

import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import net.fenvavo.R
import net.fenvavo.fragments.CameraFragment
import net.fenvavo.fragments.DualVideoFragment
import net.fenvavo.util.FilePaths
import net.fenvavo.util.FileUtils

class RecordActivity : BaseActivity() {
    companion object {
        /**
         * Extra key that onCreate reads; getVideoExtraKey exposes the same value.
         */
        private var videoExtraKey = "VIDEO"
        fun getVideoExtraKey() = videoExtraKey
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record)
        FilePaths.createAppDir(this)
        val path = intent.getStringExtra(getVideoExtraKey())

        val transaction = supportFragmentManager.beginTransaction()
        if (path == null) {
            transaction.add(R.id.frameLayout, CameraFragment(), CameraFragment::class.java.simpleName)
        } else {
            val input = FileUtils.getFileFromUri(this, Uri.parse(path))

            val fragment = DualVideoFragment()
            fragment.setVideoPath(input.path)
            fragment.setVideoSource("Gallery")
            transaction.add(R.id.frameLayout, fragment, DualVideoFragment::class.java.simpleName)
        }
        transaction.commit()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
    }
}
