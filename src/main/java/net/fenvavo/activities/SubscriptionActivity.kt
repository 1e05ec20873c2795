/*
 * Shows the plans in a ViewPager. It passes the plan found under UpgradeActivity's selected key to
 * UpgradePagerAdapter, or SOLO when the intent has none.
 */
package net.fenvavo.activities

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import net.fenvavo.R
import net.fenvavo.adapters.UpgradePagerAdapter
import net.fenvavo.util.PlanType

class SubscriptionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        val selectedPlan = intent.getStringExtra(UpgradeActivity.getSelectedKey()) ?: PlanType.SOLO.toString()
        findViewById<ViewPager>(R.id.vpSubscription).adapter =
            UpgradePagerAdapter(this, supportFragmentManager, selectedPlan)
    }
}
