/*
 * Only shows the activity_terms layout, with no logic.
 */
package net.fenvavo.activities

import android.os.Bundle
import net.fenvavo.R

class TermsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)
    }
}
