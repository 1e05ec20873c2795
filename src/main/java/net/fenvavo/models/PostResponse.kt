/*
 * Response whose BaseResponse payload is a list of Post; count is held as a string that starts as
 * "0".
 */
package net.fenvavo.models

class PostResponse : BaseResponse<List<Post>>() {
    var count: String = "0"
}
