/*
 * Shows deleted posts in a two-column grid and pages through them from the server. A null entry in
 * the adapter serves as the loading row: it is added before each request and removed when the
 * response or failure arrives. The first page loads from onCreate, and later pages load through
 * ActionCallback.onComplete. offset tracks where the next request starts.
 */
package net.fenvavo.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.fenvavo.R
import net.fenvavo.adapters.EndlessRecyclerAdapter
import net.fenvavo.adapters.RestoreAdapter
import net.fenvavo.api.ApiClient
import net.fenvavo.api.enqueueWith
import net.fenvavo.api.onFailure
import net.fenvavo.api.onSuccess
import net.fenvavo.callbacks.ActionCallback
import net.fenvavo.models.Post
import net.fenvavo.models.PostRequest

class RestoreVideoActivity : BaseActivity(), ActionCallback {

    private lateinit var postAdapter: RestoreAdapter
    /**
     * Start index of the next page. It advances by pageSize after each page whose data is
     * non-null, so requests go 0, 20, 40 and so on.
     */
    private var offset: Int = 0
    private var pageSize: Int = 20

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore_video)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.title = getString(R.string.restore)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.rvPosts).layoutManager = layoutManager
        postAdapter = RestoreAdapter(this, findViewById<RecyclerView>(R.id.rvPosts), this)
        findViewById<RecyclerView>(R.id.rvPosts).adapter = postAdapter
        postAdapter.add(null)
        // Real posts take one of the two columns, while the loading row spans both so it sits
        // across the full width.
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if (postAdapter.getItemViewType(position) == EndlessRecyclerAdapter.typeItem)
                    return 1
                if (postAdapter.getItemViewType(position) == EndlessRecyclerAdapter.TYPE_LOADING)
                    return 2
                return -1
            }
        })
        loadPosts(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Home goes back immediately, and the call then still falls through to the superclass.
            super@RestoreVideoActivity.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Adds the loading row before fetching the next page from the current offset.
     */
    override fun onComplete() {
        postAdapter.add(null)
        loadPosts()
    }

    private fun loadPosts(refresh: Boolean = false) {

        val body = PostRequest()
        body.from = offset
        body.size = pageSize
        // Sends from and size taken from the current paging state. offset only changes after a
        // successful page, so after a failure the next call asks for the same range.
        enqueueWith(ApiClient.service.listDeletedPosts(body)) {
            onSuccess {
                postAdapter.remove(null as Post?)
                if (it.isSuccessful && it.body() != null) {
                    val response = it.body()!!
                    if (response.success) {
                        // The empty message appears only when the first load returns an empty
                        // list; null data or a later empty page hides it.
                        if (refresh && response.data?.size == 0)
                            findViewById<AppCompatTextView>(R.id.tvNoVideos).visibility = View.VISIBLE
                        else findViewById<AppCompatTextView>(R.id.tvNoVideos).visibility = View.GONE
                        val posts = it.body()!!.data
                        posts?.let {
                            postAdapter.addAll(posts)
                            offset += pageSize
                        }
                    } else {
                        showToastMessage(response.message)
                    }
                } else {
                    showToast(R.string.error_message)
                }
            }
            onFailure {
                postAdapter.remove(null as Post?)
                dismissLoading()
                showToastMessage(it?.message)
            }
        }
    }
}
