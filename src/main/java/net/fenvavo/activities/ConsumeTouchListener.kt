/*
 * Shared touch listener that reports every touch as handled, so events stop here.
 */
package net.fenvavo.activities

import android.view.MotionEvent
import android.view.View

object ConsumeTouchListener : View.OnTouchListener {

    override fun onTouch(view: View?, event: MotionEvent?) = true
}
