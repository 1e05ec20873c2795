/*
 * Builds the web and storage URLs for posts and user images by joining fixed hosts with ids.
 */
package net.fenvavo.util

import com.google.firebase.auth.FirebaseAuth

class StorageUrls {
    companion object {
        /**
         * Recomputed on every access from whichever Firebase user is signed in at that moment.
         */
        val poweredImageUrl: String
            get() = "http://s3.sharebox.example/users/${FirebaseAuth.getInstance().currentUser?.uid}/powered_logo.png"

        fun getPostUrl(postId: String): String {
            return "https://sharebox.example/post/" + postId
        }

        fun getPostImageUrl(postId: String, imageName: String): String {
            return "http://s3.sharebox.example/posts/$postId/$imageName"
        }

        /**
         * The default argument needs a signed-in user; without one, the !! throws before any URL
         * is built.
         */
        fun getProfileImageUrl(uid: String = FirebaseAuth.getInstance().uid!!): String {
            return "http://s3.sharebox.example/users/$uid/profile.jpg"
        }
    }
}
