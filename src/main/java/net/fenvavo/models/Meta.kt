package net.fenvavo.models

/**
 * code is a nullable String, not a number, and has no default.
 */
data class Meta(var code: String?)
