/*
 * Response whose BaseResponse payload is a Subscription. The storage value has no default, so
 * every caller must pass it, though it may be null.
 */
package net.fenvavo.models

data class SubscriptionResponse(var storage: Storage?) : BaseResponse<Subscription>()
