package net.fenvavo.models

/**
 * Same shape as CommonResponse: payload typed Any, success defaults false.
 */
class MessageBase :BaseResponse<Any>()
