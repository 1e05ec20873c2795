/*
 * Open base class with two nullable Int fields, from and size, both starting at zero for
 * subclasses.
 */
package net.fenvavo.models

open class BaseRequest(){
    var from:Int?=0
    var size:Int?=0
}
