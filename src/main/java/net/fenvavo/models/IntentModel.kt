package net.fenvavo.models

/**
 * Carried as IntentResponse.data; either key may be null.
 */
data class IntentModel(
    var publicKey:String?=null,
    var clientSecret:String?=null
)
