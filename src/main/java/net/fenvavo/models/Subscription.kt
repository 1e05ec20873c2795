/*
 * Describes a subscription by plan type, expiry date, active flag and recurring billing period.
 * All four are nullable and stay null unless set, and the generated equality and copy cover all of
 * them.
 */
package net.fenvavo.models

import java.util.Date
import net.fenvavo.util.BillingPeriod
import net.fenvavo.util.PlanType

data class Subscription(var type: PlanType? = null
                        , var expiry: Date? = null
                        , var isActive: Boolean? = null
                        , var recurring: BillingPeriod? = null)
