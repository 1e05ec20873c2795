/*
 * The TYPE extra must hold a PlanType name, because it is read with !! and valueOf. Pay takes
 * yearly or monthly from the checkbox and calls Billing.pay. It then sends the returned token to
 * the server to create the charges. Only a successful reply saves the plan as the subscription
 * type and closes the screen.
 */
package net.fenvavo.activities

import android.os.Bundle
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import billing.Billing
import com.google.android.material.button.MaterialButton
import net.fenvavo.R
import net.fenvavo.api.ApiClient
import net.fenvavo.api.enqueueWith
import net.fenvavo.api.onFailure
import net.fenvavo.api.onSuccess
import net.fenvavo.models.ChargesRequest
import net.fenvavo.util.BillingPeriod
import net.fenvavo.util.OnboardingPrefs
import net.fenvavo.util.PlanType

// Pays for the plan of the "TYPE" extra, then creates the charges on the server
class PaymentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        val type = PlanType.valueOf(intent.getStringExtra("TYPE")!!)
        findViewById<AppCompatTextView>(R.id.tvPlan).text =
            getString(if (type == PlanType.GROWTH) R.string.growth_host else R.string.solo_host)

        findViewById<MaterialButton>(R.id.btnPay).setOnClickListener {
            val recurring = if (findViewById<AppCompatCheckBox>(R.id.cbYearly).isChecked) BillingPeriod.YEARLY else BillingPeriod.MONTHLY
            val token = Billing.pay(type.toString(), recurring.toString())
            // A null token means nothing was paid, so no request is sent.
            if (token == null) {
                showToast(R.string.payment_not_completed)
                return@setOnClickListener
            }
            showLoading()
            ApiClient.service.createCharges(ChargesRequest(token, type, recurring)).enqueueWith {
                onSuccess { response ->
                    dismissLoading()
                    if (response.isSuccessful && response.body()?.success == true) {
                        // The plan is stored locally only after the server has confirmed the
                        // charge.
                        OnboardingPrefs.saveSubscriptionType(this@PaymentActivity, type.toString())
                        showToast(R.string.payment_successful)
                        finish()
                    } else {
                        showToastMessage(response.body()?.message ?: getString(R.string.error_message))
                    }
                }
                onFailure { exception ->
                    dismissLoading()
                    showToastMessage(exception.message)
                }
            }
        }
    }
}
