package net.fenvavo.models

/**
 * Plain class, not data, so equals compares identity; counts are Strings.
 */
class Counts {
    var follows: String? = null
    var followed_by: String? = null
    var media: String? = null
}
