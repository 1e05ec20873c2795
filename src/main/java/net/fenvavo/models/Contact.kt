package net.fenvavo.models

/**
 * All fields are optional; generated equality compares name, phone and image together.
 */
data class Contact (
    var name:String?=null,
    var phone:String?=null,
    var image:String?=null)
