/*
 * Takes the width the parent offers and derives the height from the drawable's aspect ratio,
 * ignoring the height spec. A 400x300 image in a 1080-wide spec measures 1080x810. With no
 * drawable, or an intrinsic size of -1 or 0, normal ImageView measuring applies.
 */
package net.fenvavo.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

// Fills its width and keeps the height in the image's proportions
class ProportionalImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImageView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val image = drawable
        if (image != null && image.intrinsicWidth > 0 && image.intrinsicHeight > 0) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            setMeasuredDimension(width, width * image.intrinsicHeight / image.intrinsicWidth)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
