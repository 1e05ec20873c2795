/*
 * Shows the solo plan screen with an upgrade button. The button is hidden when the stored
 * subscription is SOLO or GROWTH. Pressing it opens PaymentActivity with TYPE set to SOLO and
 * finishes the current activity.
 */
package net.fenvavo.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.button.MaterialButton

import net.fenvavo.R
import net.fenvavo.activities.PaymentActivity
import net.fenvavo.util.OnboardingPrefs
import net.fenvavo.util.PlanType

class SoloHostFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_solo_host, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val planType = OnboardingPrefs.getSubscriptionType(context!!)
        // GROWTH also hides the button, so only a missing or other stored plan leaves it visible.
        if (planType != null && (planType == PlanType.SOLO.toString()
                    || planType == PlanType.GROWTH.toString())
        ) {
            requireView().findViewById<MaterialButton>(R.id.btnSoloHost).visibility = View.GONE
        }
        // The listener is attached even when the button is hidden. The click passes the SOLO plan
        // name under the "TYPE" extra.
        requireView().findViewById<MaterialButton>(R.id.btnSoloHost).setOnClickListener {
            val intent = Intent(context, PaymentActivity::class.java)
            intent.putExtra("TYPE", PlanType.SOLO.toString())
            startActivity(intent)
            // Finishing means Back from payment does not return to this screen.
            activity?.finish()
        }
    }

}
