package net.fenvavo.models

import net.fenvavo.util.BillingPeriod
import net.fenvavo.util.PlanType

/**
 * Every field defaults to null, so ChargesRequest() builds with nothing set.
 */
data class ChargesRequest(
    var stripeToken:String?=null,
    var type: PlanType?= null,
    var recurring:BillingPeriod?=null
)
