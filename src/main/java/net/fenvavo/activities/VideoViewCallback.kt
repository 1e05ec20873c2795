/*
 * Starts playback on the given VideoView as soon as it reports that it has been prepared.
 */
package net.fenvavo.activities

import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.devbrackets.android.exomedia.ui.widget.VideoView

class VideoViewCallback(private val videoView: VideoView) : OnPreparedListener {

    override fun onPrepared() {
        videoView.start()
    }

}
