// Stand-in for the card payment (Stripe) that pays for the plans: it answers unpaid; only a test's allowNextPayment() makes the next payment go through.
package billing

import java.util.UUID

object Billing {
    private var nextPaid = false

    /** Called by tests only: the next pay() is paid. */
    fun allowNextPayment() {
        nextPaid = true
    }

    /** Pays for [plan] billed [period]: the payment token when paid, null when unpaid. */
    fun pay(plan: String, period: String): String? {
        val paid = nextPaid
        nextPaid = false
        return if (paid) "tok_${plan.lowercase()}_${period.lowercase()}_${UUID.randomUUID()}" else null
    }
}
