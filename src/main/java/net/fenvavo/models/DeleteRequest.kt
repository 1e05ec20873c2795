package net.fenvavo.models

/**
 * postId defaults to null, so DeleteRequest() is constructible without an id.
 */
data class DeleteRequest(
    var postId:String?=null
)
