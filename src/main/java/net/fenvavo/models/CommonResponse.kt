package net.fenvavo.models

/**
 * Payload is typed Any, so readers must cast data before use.
 */
class CommonResponse:BaseResponse<Any>()
