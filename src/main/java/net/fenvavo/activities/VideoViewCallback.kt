package net.fenvavo.activities

import c.b.a.a.k.d_2
import com.devbrackets.android.exomedia.ui.widget.VideoView

class VideoViewCallback(private val videoView: VideoView) : d_2 {

    override fun a() {
        videoView.f()
    }

}
