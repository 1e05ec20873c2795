package net.fenvavo.models

/**
 * apiVersion stays null unless passed in the constructor or assigned later.
 */
data class EphemeralKeysRequest(
    var apiVersion:String?=null
)
