package net.fenvavo.models

/**
 * Abstract, so each subclass fixes payload type T; success stays false until set.
 */
abstract class BaseResponse<T>{
    var success =false
    var data:T?=null
    var message:String?=null
}
