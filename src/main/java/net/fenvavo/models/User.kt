/*
 * Holds a user's profile as a mutable data class in which every property has a default, so an
 * instance can be created empty and filled in later.
 */
package net.fenvavo.models

import java.util.Date

/**
 * The three counts are nullable strings rather than numbers, and both dates are java.util.Date;
 * equals, hashCode and copy come from the data class.
 */
data class User(
    var _id: String? = null,
    var name: String? = null,
    var shadowing: Boolean = false,
    var bio: String? = null,
    var shadowingCount: String? = null,
    var shadowCount: String? = null,
    var promptsCount: String? = null,
    var email: String? = null,
    var phone: String? = null,
    var dob: Date? = null,
    var country: String? = null,
    var state: String? = null,
    var city: String? = null,
    var displayName: String? = null,
    var tag: String? = null,
    var createdDateTime: Date? = null
)
