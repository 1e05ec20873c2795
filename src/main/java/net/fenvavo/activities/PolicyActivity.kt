/*
 * Only shows the activity_policy layout; it has no logic of its own.
 */
package net.fenvavo.activities

import android.os.Bundle
import net.fenvavo.R

class PolicyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
    }
}
