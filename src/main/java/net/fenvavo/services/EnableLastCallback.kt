package net.fenvavo.services

import c.c.a.c_2

class EnableLastCallback
internal constructor() : c_2.m() {

    override fun c(event: c_2) {
        super.c(event)

        event.a(true)
    }
}
