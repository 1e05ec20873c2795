package net.fenvavo.activities

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import net.fenvavo.R
import net.fenvavo.adapters.UpgradePagerAdapter
import net.fenvavo.util.OnboardingPrefs
import net.fenvavo.util.PlanType

class SubscriptionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        // The plan pages read the current plan from OnboardingPrefs to hide its purchase
        val currentPlan = intent.getStringExtra(UpgradeActivity.getTypeKey())
        if (currentPlan != null && PlanType.values().any { it.toString() == currentPlan }) {
            OnboardingPrefs.saveSubscriptionType(this, currentPlan)
        }

        val selectedPlan = intent.getStringExtra(UpgradeActivity.getSelectedKey()) ?: PlanType.SOLO.toString()
        findViewById<ViewPager>(R.id.vpSubscription).adapter =
            UpgradePagerAdapter(this, supportFragmentManager, selectedPlan)
    }
}
