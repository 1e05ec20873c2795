/*
 * Click listener that dismisses the dialog passed to its constructor on each click.
 */
package net.fenvavo.activities

import android.app.Dialog
import android.view.View

class DismissDialogClickListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
