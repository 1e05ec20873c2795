/*
 * A single stateless click listener whose onClick ignores every click.
 */
package net.fenvavo.activities

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
