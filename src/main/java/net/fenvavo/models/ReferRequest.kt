/*
 * Carries one optional referredBy string, null by default, for sending a referral.
 */
package net.fenvavo.models

data class ReferRequest(
        var referredBy: String? = null
)
