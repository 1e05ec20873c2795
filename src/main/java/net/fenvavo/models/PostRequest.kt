/*
 * Declares PostRequest as a BaseRequest subtype that adds no members of its own.
 */
package net.fenvavo.models

class PostRequest : BaseRequest()
