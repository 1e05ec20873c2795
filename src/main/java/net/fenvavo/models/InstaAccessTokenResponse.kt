package net.fenvavo.models

/**
 * No defaults, so both arguments must be passed, though either may be null.
 */
data class InstaAccessTokenResponse (
    var user_id: String?,
    var access_token: String?
)
