package net.fenvavo.activities

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import c.a.a.r.j.c_2
import c.a.a.r.k.b_2

class WatermarkImageTarget(private val view: ImageView) : c_2<Bitmap>() {

    override fun c(placeholder: Drawable?) {
        // No operation
    }

    override fun a(resource: Bitmap, transition: b_2<in Bitmap>?) {
        // Show the clear-watermark button once the image has loaded
        view.visibility = View.VISIBLE
    }
}
