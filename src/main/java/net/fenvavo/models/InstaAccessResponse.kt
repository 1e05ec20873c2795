package net.fenvavo.models

/**
 * Generated equals and hashCode use only accessToken, ignoring inherited success, data, message.
 */
data class InstaAccessResponse(var accessToken:String?):BaseResponse<Any>()
