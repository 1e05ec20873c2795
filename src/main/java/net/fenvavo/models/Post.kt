/*
 * Holds one post with optional text, tag, count and file fields plus an embedded User; every
 * property is mutable, so any field can be set after construction.
 */
package net.fenvavo.models

import java.util.Date

/**
 * Every field defaults to null except isRatedByUser (false), isScreenCast (true), and size and
 * duration (0).
 */
data class Post(
        var _id:String? = null,
        var title:String?=null,
        var description:String?=null,
        var userId:String?=null,
        var createdDateTime:Date?=null,
        var tags:List<String>?=null,
        var fileName:String?=null,
        var commentsCount:Int? =null,
        var viewCount:Int?=null,
        var rateCount:Int?=null,
        var product:String? =null,
        var company:String? =null,
        var brand:String? =null,
        var isRatedByUser:Boolean =false,
        var user:User?=null,
        var isScreenCast:Boolean? =true,
        var size:Long = 0L,
        var duration:Long = 0L
)
