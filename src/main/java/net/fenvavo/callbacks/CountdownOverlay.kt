/*
 * Shows a pulsing number in a floating overlay window that counts down once a second, removes the
 * window at zero and then runs the callback. start adds the view and hands off to countDown, which
 * reschedules itself on the view's message queue. running stays true until just before the
 * callback fires.
 */
package net.fenvavo.callbacks

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.PixelFormat
import android.os.Build
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView
import net.fenvavo.R

class CountdownOverlay(
    private val windowManager: WindowManager,
    private val inflater: LayoutInflater
) : Countdown {
    private var running = false

    override fun start(callback: () -> Unit, seconds: Int) {
        running = true
        // Zero or negative seconds skip the overlay entirely and fire the callback at once.
        if (seconds <= 0) {
            running = false
            callback.invoke()
        } else {
            val view = inflater.inflate(R.layout.item_count_down, null, false) as TextView
            view.text = seconds.toString()
            // Pulses the text between its normal size and 1.2x in 500 ms steps, reversing on each
            // repeat without end.
            val scaleDown = ObjectAnimator.ofPropertyValuesHolder(
                    view,
                    PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.2f)
            )
            scaleDown.duration = 500
            scaleDown.repeatCount = ObjectAnimator.INFINITE
            scaleDown.repeatMode = ObjectAnimator.REVERSE
            scaleDown.start()

            // API 26 and newer use the application overlay window type, and older releases use the
            // system overlay type.
            val layoutFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY

            // The window takes no focus and lets touches outside it reach the windows below.
            val params = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutFlag,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT)

            windowManager.addView(view, params)
            countDown(view, seconds, callback)
        }
    }

    override fun isRunning(): Boolean = running

    /**
     * With seconds = 3 the view shows 3, 2, 1 and then 0 at one-second steps, so the window is
     * removed and the callback fires about three seconds after start.
     */
    private fun countDown(countDownView: TextView, count: Int, callback: () -> Unit) {
        countDownView.text = count.toString()
        if (count == 0) {
            windowManager.removeViewImmediate(countDownView)
            running = false
            callback.invoke()
        } else {
            countDownView.postDelayed({ countDown(countDownView, count - 1, callback) }, 1000)
        }
    }

    companion object
}
