package net.fenvavo.util

import c.d.b.e_2

fun Any?.toJson2(): String = e_2().a(this)
