/*
 * Plays a post's video. The post arrives as Gson JSON under the POST extra, and its file name plus
 * the signed-in user's uid build the media URI. Playback starts once the player is prepared, and
 * the player is released in onDestroy.
 */
package net.fenvavo.activities

import android.net.Uri
import android.os.Bundle

import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.google.gson.Gson

import com.devbrackets.android.exomedia.ui.widget.VideoView

import com.google.firebase.auth.FirebaseAuth

import net.fenvavo.R
import net.fenvavo.models.Post
import net.fenvavo.util.StorageUrls

class VideoActivity : BaseActivity() {

    companion object {
        private val postKey = "POST"
        fun getPostKey() = postKey
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)

        // Needs the POST extra, a non-null fileName and a signed-in user; otherwise these lines
        // throw.
        val value: String = intent.getStringExtra(postKey)
        val post = Gson().fromJson(value, Post::class.java)
        findViewById<VideoView>(R.id.evVideo)?.setMedia(Uri.parse(StorageUrls.getPostImageUrl(FirebaseAuth.getInstance().currentUser?.uid!!, post.fileName!!)))
        findViewById<VideoView>(R.id.evVideo).setOnPreparedListener(object: OnPreparedListener {
            override fun onPrepared() {
                findViewById<VideoView>(R.id.evVideo).start()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<VideoView>(R.id.evVideo)?.release()
    }
}
