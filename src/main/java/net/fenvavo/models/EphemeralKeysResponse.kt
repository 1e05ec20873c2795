package net.fenvavo.models

/**
 * Payload is a single String in data, null until it is assigned.
 */
class EphemeralKeysResponse : BaseResponse<String>()
