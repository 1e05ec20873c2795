package net.fenvavo.models

/**
 * description defaults to null, so FeatureRequest() carries no text.
 */
data class FeatureRequest(
    var description:String?=null
)
