package net.fenvavo.models

/**
 * is_business is a String, not Boolean; no field has a default.
 */
data class InstaUserInfo(
    var is_business: String?,
    var website: String?,
    var full_name: String?,
    var counts: Counts?,
    var bio: String?,
    var profile_picture: String?,
    var id: String?,
    var username: String?)
