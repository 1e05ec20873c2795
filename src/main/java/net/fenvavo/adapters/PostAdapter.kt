/*
 * Shows posts as cards with a title, a file name, the time since creation, a thumbnail, a size and
 * a duration, paged through the base adapter. Each holder registers itself as click listener on
 * its controls and routes taps by view id. The duration opens VideoActivity with the post as JSON,
 * info and close toggle a sliding menu card, and share opens a text share chooser. Delete calls
 * the API and removes the post from the list on success. For delete, the hosting activity must be
 * a BaseActivity so it can show loading and toasts.
 */
package net.fenvavo.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import net.fenvavo.R
import net.fenvavo.activities.BaseActivity
import net.fenvavo.activities.VideoActivity
import net.fenvavo.api.ApiClient
import net.fenvavo.api.enqueueWith
import net.fenvavo.api.onFailure
import net.fenvavo.api.onSuccess
import net.fenvavo.callbacks.ActionCallback
import net.fenvavo.models.DeleteRequest
import net.fenvavo.models.Post
import net.fenvavo.util.DateFormatter
import net.fenvavo.util.StorageUrls
import net.fenvavo.util.toJson
import net.fenvavo.views.ProportionalImageView
import java.util.concurrent.TimeUnit

class PostAdapter(val activity: Activity, view: RecyclerView, callback: ActionCallback?) :
    EndlessRecyclerAdapter<Post>(view, callback) {

    /**
     * It is set from the parent's context each time an item holder is created, so it is set before
     * any click handler reads it.
     */
    lateinit var context: Context

    override fun createItemHolder(group: ViewGroup, viewType: Int): PostViewHolder {
        context = group.context
        return PostViewHolder(
            LayoutInflater.from(
                context
            ).inflate(R.layout.item_post, group, false)
        )
    }

    override fun bindItemHolder(holder: RecyclerView.ViewHolder, i: Int) {
        (holder as PostViewHolder).bind(i)
    }

    /**
     * Example: the highest set bit of 1536 is bit 10, so digitGroups is 1 and the result is
     * 1536/1024, shown as 1.5 KB with the default locale's decimal separator. Values under 1024
     * stay in bytes, and null reads 0 MB.
     */
    fun formatSize(size: Long?): String? {
        if (size == null) return "0 MB"
        if (size < 1024) return "$size B"
        val digitGroups = (63 - java.lang.Long.numberOfLeadingZeros(size)) / 10
        return String.format("%.1f %sB", size.toDouble() / (1L shl digitGroups * 10), " KMGTPE"[digitGroups])
    }

    inner class PostViewHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        internal fun bind(i: Int) {
            val post = getItem(i)
            post?.let {
                itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text = it.title
                // The menu card is hidden on every bind, so a recycled holder does not show a menu
                // that was opened for another post.
                itemView.findViewById<CardView>(R.id.cvMenu).visibility = View.GONE
                itemView.findViewById<AppCompatTextView>(R.id.tvFileName).text = it.fileName
                itemView.findViewById<AppCompatTextView>(R.id.tvCreatedDate).text =
                    DateFormatter.timeAgo(
                        post.createdDateTime!!.time
                    )
                // The thumbnail URL is built from the post owner's id and the file name.
                Glide.with(itemView.context)
                    .load(StorageUrls.getPostImageUrl(post.user?._id!!,post.fileName!!))
                    .into(itemView.findViewById<ProportionalImageView>(R.id.ivPost))

                // The duration is in milliseconds. For example, 125000 gives 2 minutes and 125 -
                // 120 = 5 seconds, shown as 2:05. If anything here throws, both texts are skipped
                // and binding goes on to set the listeners.
                try {
                    val minutes = TimeUnit.MILLISECONDS.toMinutes(it.duration)
                    val seconds =
                        TimeUnit.MILLISECONDS.toSeconds(it.duration) - TimeUnit.MINUTES.toSeconds(
                            minutes
                        )
                    val duration = String.format("%d:%02d", minutes, seconds)
                    itemView.findViewById<AppCompatTextView>(R.id.tvSize).text = formatSize(post.size)
                    itemView.findViewById<AppCompatTextView>(R.id.tvDuration).text = duration
                } catch (e: Exception) {
                }

                // All six controls share this holder as their listener, and onClick tells them
                // apart by id.
                itemView.findViewById<LinearLayout>(R.id.llDuration)
                    .setOnClickListener(this)
                itemView.findViewById<AppCompatTextView>(R.id.tvDelete).setOnClickListener(this)
                itemView.findViewById<ImageView>(R.id.ivShare).setOnClickListener(this)
                itemView.findViewById<ImageView>(R.id.ivInfo).setOnClickListener(this)
                itemView.findViewById<AppCompatTextView>(R.id.tvDuration)
                    .setOnClickListener(this)
                itemView.findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
            }
        }

        override fun onClick(clickView: View?) {
            // The position is read at tap time, so the post matches the row even after inserts or
            // removals above it.
            val position = adapterPosition
            val post = getItem(position)
            when (clickView?.id) {
                R.id.tvDuration, R.id.llDuration -> {
                    // A content view event is logged with AppEventsLogger before the player
                    // starts.
                    val fbBundle = Bundle()
                    fbBundle.putString("fb_content_type", "Email")
                    fbBundle.putString("fb_content_id", "Email")
                    com.facebook.appevents.AppEventsLogger.newLogger(context).logEvent("fb_mobile_content_view", fbBundle)
                    val playerIntent = Intent(context, VideoActivity::class.java)
                    playerIntent.putExtra(VideoActivity.getPostKey(), post!!.toJson())
                    context.startActivity(playerIntent)
                }
                // Both ids toggle the same card. A visible menu slides down and is hidden, and a
                // hidden one slides up and is shown.
                R.id.ivClose, R.id.ivInfo -> {
                    var visibility = View.VISIBLE
                    if (itemView.findViewById<CardView>(R.id.cvMenu).visibility == View.VISIBLE) {
                        val anim = AnimationUtils.loadAnimation(activity, R.anim.slide_down)
                        itemView.findViewById<CardView>(R.id.cvMenu).startAnimation(anim)
                        visibility = View.GONE
                    } else {
                        val anim = AnimationUtils.loadAnimation(activity, R.anim.slide_up)
                        itemView.findViewById<CardView>(R.id.cvMenu).startAnimation(anim)
                    }
                    itemView.findViewById<CardView>(R.id.cvMenu).visibility = visibility
                }
                R.id.ivShare -> {
                    // Any exception while building or starting the share, including a post with no
                    // id, shows the unable-to-share toast instead.
                    try {
                        val postUrl = StorageUrls.getPostUrl(post?._id!!)
                        val shareIntent = Intent(Intent.ACTION_SEND);
                        shareIntent.type = "text/plain";
                        shareIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            "I am on Clipnest, check out my hosted video, click the link to view.\n\n $postUrl"
                        );
                        activity.startActivity(
                            Intent.createChooser(
                                shareIntent,
                                activity.getString(R.string.share_using_)
                            )
                        );
                    } catch (e: Exception) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.unable_to_share),
                            Toast.LENGTH_SHORT
                        ).show();
                    }
                }
                R.id.tvDelete -> {
                    // The cast requires the hosting activity to be a BaseActivity.
                    val baseActivity = activity as BaseActivity
                    baseActivity.showLoading()
                    val request = DeleteRequest(post?._id)
                    // The request runs asynchronously, and the loading indicator is dismissed on
                    // both the success and the failure paths.
                    ApiClient.service.deletePost(request)
                        .enqueueWith {
                            onSuccess {
                                val body = it.body()
                                if (body != null) {
                                    if (body.success) {
                                        // The post is removed by equality rather than by the
                                        // tapped position, so the right row goes even if the list
                                        // changed while the request ran.
                                        this@PostAdapter.remove(post)
                                    }
                                    // The server message is shown whether or not the delete
                                    // succeeded, but only when the response has a body.
                                    baseActivity.showToastMessage(body.message)
                                }
                                baseActivity.dismissLoading()
                            }
                            onFailure {
                                baseActivity.dismissLoading()
                                baseActivity.showToastMessage(it?.message)
                            }
                        }
                }
            }
        }
    }
}
