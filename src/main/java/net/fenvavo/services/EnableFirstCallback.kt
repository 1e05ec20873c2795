/*
 * On a target click, dismisses the view first, then runs the base listener's click handling.
 */
package net.fenvavo.services

import com.getkeepsafe.taptargetview.TapTargetView

class EnableFirstCallback
internal constructor() : TapTargetView.Listener() {

    override fun onTargetClick(view: TapTargetView) {
        view.dismiss(true)

        super.onTargetClick(view)
    }
}
