/*
 * On a target click, runs the base listener's click handling first, then dismisses the view.
 */
package net.fenvavo.services

import com.getkeepsafe.taptargetview.TapTargetView

class EnableLastCallback
internal constructor() : TapTargetView.Listener() {

    override fun onTargetClick(view: TapTargetView) {
        super.onTargetClick(view)

        view.dismiss(true)
    }
}
