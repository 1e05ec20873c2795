/*
 * Dismisses the given dialog whenever the view it is attached to is clicked.
 */
package net.fenvavo.activities

import android.app.Dialog
import android.view.View

class CloseDialogClickListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
