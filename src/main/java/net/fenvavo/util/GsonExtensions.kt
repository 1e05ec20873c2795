/*
 * Serializes any value, including null, to JSON with a new default Gson on each call.
 */
package net.fenvavo.util

import com.google.gson.Gson

fun Any?.toJson(): String = Gson().toJson(this)
