/*
 * Glide target for a bitmap load that does nothing with the bitmap and only reveals the given
 * ImageView once loading succeeds.
 */
package net.fenvavo.activities

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class WatermarkImageTarget(private val view: ImageView) : CustomTarget<Bitmap>() {

    /**
     * Nothing needs releasing here because the bitmap is never stored.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
        // No operation
    }

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // Show the clear-watermark button once the image has loaded
        view.visibility = View.VISIBLE
    }
}
