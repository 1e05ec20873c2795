/*
 * Shared popup dismiss listener whose callback takes no action when a popup closes.
 */
package net.fenvavo.activities

import android.widget.PopupWindow

object PopupDismissListener : PopupWindow.OnDismissListener {

    override fun onDismiss() {
        // No operation
    }
}
