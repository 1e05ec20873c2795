package net.fenvavo.services

import c.c.a.c_2

class NoOpCallback
internal constructor() : c_2.m() {

    override fun c(event: c_2) { /*
         * Drop event
         */
    }
}
