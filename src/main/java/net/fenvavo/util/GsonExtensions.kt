package net.fenvavo.util

import com.google.gson.Gson

fun Any?.toJson2(): String = Gson().toJson(this)
