/*
 * Shows the user's current plan and the upgrade paths, then hands off to SubscriptionActivity. The
 * plan arrives as a PlanType string under the type key, and onCreate uses it to choose which plan
 * cards and feature text to show. Each route forward passes both the current plan and the chosen
 * plan as extras and closes this screen.
 */
package net.fenvavo.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView

import com.google.android.material.button.MaterialButton

import net.fenvavo.R
import net.fenvavo.util.PlanType

class UpgradeActivity: BaseActivity() {

    /**
     * Intent extra keys, exposed through getters so other screens can use the same extra names.
     */
    companion object {
        private val typeKey = "SUBSCRIPTION_TYPE"
        private val selectedKey = "SUBSCRIPTION_SELECTED"

        fun getTypeKey() = typeKey
        fun getSelectedKey() = selectedKey

    }

    /**
     * Holds the raw type extra; it is null when the launcher sent none, and null is treated as a
     * free account.
     */
    var subscriptionType: String? = null

    /**
     * Finishing after the launch removes this screen from the back stack, so Back from the
     * subscription screen returns to whatever opened UpgradeActivity.
     */
    private fun openGrowthSubscription() {
        val intent = Intent(this, SubscriptionActivity::class.java)
        intent.putExtra(typeKey, subscriptionType)
        intent.putExtra(selectedKey, PlanType.GROWTH.toString())
        startActivity(intent)
        finish()
    }

    /**
     * Same hand-off as openGrowthSubscription, but marks SOLO as the selected plan.
     */
    private fun openSoloSubscription() {
        val intent = Intent(this, SubscriptionActivity::class.java)
        intent.putExtra(typeKey, subscriptionType)
        intent.putExtra(selectedKey, PlanType.SOLO.toString())
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade)

        // getStringExtra returns null when the extra is missing, and that case falls to the else
        // branch below.
        subscriptionType = intent.getStringExtra(typeKey)
        val tvType = findViewById<AppCompatTextView>(R.id.tvType)
        // Each branch sets visibility and yields the string resource for tvType. For example, SOLO
        // shows only the Growth card plus the Solo feature list. GROWTH hides both cards and shows
        // the Growth features. Null or any other string shows both cards and hides the feature
        // list.
        val subType = when (subscriptionType) {
            PlanType.SOLO.toString() -> {
                findViewById<RelativeLayout>(R.id.rlGrowth).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rlSolo).visibility = View.GONE
                val tvTypeOfSubscription = findViewById<AppCompatTextView>(R.id.tvTypeOfSubscription)
                tvTypeOfSubscription.text = getString(R.string.solo_host)
                findViewById<LinearLayout>(R.id.llFeatures).visibility = View.VISIBLE
                val tvTitle = findViewById<AppCompatTextView>(R.id.tvTitle)
                tvTitle.text = getString(R.string.solo_host_features)
                val tvFeatures = findViewById<AppCompatTextView>(R.id.tvFeatures)
                tvFeatures.text = getString(R.string.increased_base_data_limit_15gb_additional_15gb_storage_limit_analytics_unlocked_restore_deleted_videos)
                R.string.you_re_a_solo_member
            }
            PlanType.GROWTH.toString() -> {
                findViewById<RelativeLayout>(R.id.rlSolo).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rlGrowth).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llFeatures).visibility = View.VISIBLE
                val tvTypeOfSubscription = findViewById<AppCompatTextView>(R.id.tvTypeOfSubscription)
                tvTypeOfSubscription.text = getString(R.string.growth_host)
                val tvTitle = findViewById<AppCompatTextView>(R.id.tvTitle)
                tvTitle.text = getString(R.string.growth_host_features)
                val tvFeatures = findViewById<AppCompatTextView>(R.id.tvFeatures)
                tvFeatures.text = getString(R.string.increased_base_data_limit_15gb_additional_30gb_storage_limit_restore_deleted_videos_analytics_unlocked_add_2_additional_user_to_account)
                R.string.you_re_a_growth_member
            }
            else -> {
                findViewById<RelativeLayout>(R.id.rlSolo).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rlGrowth).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llFeatures).visibility = View.GONE
                R.string.you_re_a_free_member
            }
        }

        tvType.text = getString(subType)

        // Tapping the plan name opens the subscription screen for the current plan.
        findViewById<AppCompatTextView>(R.id.tvTypeOfSubscription).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Re-reads the plan type from the launching intent; anything but GROWTH opens the solo plan
                subscriptionType = intent.getStringExtra(getTypeKey())
                when (subscriptionType) {
                    PlanType.SOLO.toString() -> openSoloSubscription()
                    PlanType.GROWTH.toString() -> openGrowthSubscription()
                    else -> openSoloSubscription()
                }
            }
        })

        findViewById<MaterialButton>(R.id.btnSoloLearnMore).setOnClickListener(object:
            View.OnClickListener {
            override fun onClick(view: View?) {
                openSoloSubscription()
            }
        })

        findViewById<MaterialButton>(R.id.btnGrowthLearnMore).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                openGrowthSubscription()
            }
        })

        // The enterprise button gets a listener that ignores taps.
        findViewById<MaterialButton>(R.id.btnEnterpriseLearnMore).setOnClickListener(NoOpClickListener)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // finish goes through BaseActivity, so closing this screen plays the
                // slide-from-left transition.
                finish()
            }
        })
    }
}
