/*
 * Lists posts that can be restored, each showing a title, an image and a restore button, with
 * paging inherited from EndlessRecyclerAdapter. Pressing a button shows a loading indicator and
 * sends a restore request for that post. A successful reply removes the post and closes the screen
 * once the list is empty.
 */
package net.fenvavo.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import net.fenvavo.R
import net.fenvavo.activities.BaseActivity
import net.fenvavo.api.ApiClient
import net.fenvavo.api.enqueueWith
import net.fenvavo.api.onFailure
import net.fenvavo.api.onSuccess
import net.fenvavo.callbacks.ActionCallback
import net.fenvavo.models.DeleteRequest
import net.fenvavo.models.Post
import net.fenvavo.util.StorageUrls
import net.fenvavo.views.ProportionalImageView

class RestoreAdapter(private val activity: Activity, rvPosts: RecyclerView, callback: ActionCallback) : EndlessRecyclerAdapter<Post>(rvPosts, callback) {

    /**
     * Set from the parent each time a holder is created, so it is only initialised after the first
     * row is inflated.
     */
    lateinit var context: Context

    override fun createItemHolder(parent: ViewGroup, viewType: Int): RestoreViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_restore, parent, false)
        return RestoreViewHolder(view)
    }

    override fun bindItemHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as RestoreViewHolder).bind(position)
    }

    fun getActivity(): Activity = activity

    inner class RestoreViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

        fun bind(position: Int) {
            getItem(position)?.run {
                rootView.findViewById<AppCompatTextView>(R.id.tvTitle).text = title
                // Both the owner id and the file name are force-unwrapped, so a post lacking
                // either throws here.
                StorageUrls.getPostImageUrl(user?._id!!, fileName!!).apply {
                    Glide.with(rootView.context).load(this).into(rootView.findViewById<ProportionalImageView>(R.id.ivPost))
                }
                // A new listener is set on each bind, so a recycled view acts on the post and
                // position it currently shows.
                rootView.findViewById<MaterialButton>(R.id.btnRestore).setOnClickListener(RestoreClickListener(this, position))
            }
        }

        inner class RestoreClickListener(private val post: Post, private val position: Int) : View.OnClickListener {

            /**
             * The hosting activity must be a BaseActivity, or this cast throws.
             */
            override fun onClick(view: View?) {
                (getActivity() as BaseActivity).let { activity ->
                    activity.showLoading()
                    ApiClient.service.restorePost(DeleteRequest(post._id)).enqueueWith { onSuccess { response ->
                            response.body()?.apply {
                                this@RestoreAdapter.apply {
                                    // The post is removed only when the body reports success, but
                                    // the server's message is shown either way.
                                    if (success) remove(post)
                                    // Close the screen once nothing is left to restore
                                    if (itemCount == 0) getActivity().finish()
                                }
                                activity.showToastMessage(message)
                            }
                            // This runs even when the body is null, so a reply always clears the
                            // loading indicator.
                            activity.dismissLoading()
                    }
                        onFailure { throwable ->
                            activity.apply {
                                dismissLoading()
                                showToastMessage(throwable?.message)
                            }
                    }
                    }
                }
            }
        }
    }
}
