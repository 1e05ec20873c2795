/*
 * Wraps a single optional creation timestamp; as a data class it gets generated equality and copy
 * from that field.
 */
package net.fenvavo.models

import java.util.Date

data class Storage(
        var createdDateTime: Date? = null)
