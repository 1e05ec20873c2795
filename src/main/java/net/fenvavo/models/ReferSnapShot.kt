/*
 * Mutable referral state: a signed-in flag that starts false and an optional referredBy that
 * starts null.
 */
package net.fenvavo.models

class ReferSnapShot{
    var isSignedIn : Boolean = false
    var referredBy : String? =null
}
