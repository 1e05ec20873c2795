package net.fenvavo.models

/**
 * Both arguments are required at construction, yet each may still be null.
 */
data class InstaResponse (
    var id:String?,
    var username:String?
)
