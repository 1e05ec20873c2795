/*
 * BaseResponse subtype whose payload type is a single Storage, adding no members.
 */
package net.fenvavo.models

class StorageResponse : BaseResponse<Storage>()
