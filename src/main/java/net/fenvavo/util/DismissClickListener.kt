/*
 * Closes the dialog it was given whenever the clicked view is tapped.
 */
package net.fenvavo.util

import android.app.Dialog
import android.view.View

internal class DismissClickListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
