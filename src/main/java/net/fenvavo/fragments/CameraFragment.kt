/*
 * Shows the camera recording screen, which records in mode 0 into the file from
 * FilePaths.getFirstFile. A single record button drives it. The first press starts recording and
 * swaps the icon to a stop sign. The next press stops recording and moves on to
 * DualScreenRecordActivity, closing the current activity.
 */
package net.fenvavo.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import java.io.File

import net.fenvavo.R
import net.fenvavo.activities.DualScreenRecordActivity
import net.fenvavo.util.FilePaths

class CameraFragment : BaseRecordingFragment(), View.OnClickListener {

    /**
     * Mode 0 here, while DualVideoFragment reports 1 for its second recording.
     */
    override fun getMode(): Int = 0

    override fun getOutputDirectory(): File {
        // Throws if the fragment is not attached, because of context!!.
        return FilePaths.getFirstFile(context!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {

        requireView().findViewById<ImageView>(R.id.fabRecord).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        if (view.id == R.id.fabRecord) {
            // Any press of the record button hides the hint, whether it starts or stops.
            requireView().findViewById<LinearLayout>(R.id.llHint).visibility = View.GONE
            if (isRecording()) {
                stopRecording()
                // DualVideoFragment plays FilePaths.getFirstFilePath by default, so the dual
                // screen follows the file this screen just wrote.
                startDualScreenRecord()
            } else {
                startRecording()
                requireView().findViewById<ImageView>(R.id.fabRecord).setImageDrawable(
                    ContextCompat.getDrawable(
                        context!!, R.drawable.ic_stop
                    )
                )
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /*
         It opens dual screen recording activity.
       */
    fun startDualScreenRecord() {
        val activity = activity
        // A detached fragment returns here without navigating.
        if (activity == null || activity.supportFragmentManager == null) {
            return
        }
        startActivity(
            Intent(
                context, DualScreenRecordActivity::class.java
            )
        )
        // Finishing means Back from the dual screen does not return to this camera screen.
        activity.finish()
    }
}
