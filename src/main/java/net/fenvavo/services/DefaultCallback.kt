package net.fenvavo.services

import c.c.a.c_2

class DefaultCallback
internal constructor() : c_2.m()
