/*
 * A TapTargetView listener whose target click does nothing, not even the base handling.
 */
package net.fenvavo.services

import com.getkeepsafe.taptargetview.TapTargetView

class NoOpCallback
internal constructor() : TapTargetView.Listener() {

    override fun onTargetClick(view: TapTargetView) { /*
         * Drop event
         */
    }
}
