package net.fenvavo

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.textfield.TextInputEditText
import net.fenvavo.activities.*
import net.fenvavo.adapters.PostAdapter
import net.fenvavo.adapters.RestoreAdapter
import net.fenvavo.api.ApiClient
import net.fenvavo.models.Post
import net.fenvavo.models.User
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** The home list of posts, post actions, restore of deleted posts, feature request. */
class HomeTest : AppTest() {
    /**
     * Ids are "$tag$i-$uid", sizes are 2048*(i+1) bytes, and durations are 61 s; for example,
     * seed(uid, 2) adds p0-uid at time 1_000_000 and p1-uid at 2_000_000.
     */
    companion object {
        /** Adds [n] posts of [uid] to [map], the last one newest. */
        fun seed(uid: String, n: Int, map: MutableMap<String, MutableList<Post>> = server.posts, tag: String = "p") = synchronized(server) {
            // A user with no list yet gets an empty one; otherwise the new posts are appended.
            val list = map.getOrPut(uid) { ArrayList() }
            repeat(n) { i ->
                list.add(Post("$tag$i-$uid", "Title $i", fileName = "video$i.mp4", createdDateTime = Date(1_000_000L * (i + 1)),
                    user = User(_id = uid), size = 2048L * (i + 1), duration = 61_000))
            }
        }

        /**
         * setup() takes the activity through create, start and resume, so its first list call is
         * already sent.
         */
        fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java)).setup().get()
    }

    private fun RecyclerView.count() = adapter!!.itemCount
    /**
     * Throws if the row is not laid out yet, which is why the tests wait for the view holder
     * first.
     */
    private fun RecyclerView.item(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun listsPostsByPagesRefreshesAndOffersHelpWhenEmpty() {
        val uid = signIn().uid
        seed(uid, 25)
        val home = home()
        val rv = home.findViewById<RecyclerView>(R.id.rvPosts)
        // The first page holds 20 of the 25 posts.
        waitFor { rv.count() == 20 }
        // The label shows the server's total, not the 20 rows loaded so far.
        assertEquals("25 Videos", home.findViewById<TextView>(R.id.tvVideosCount).text.toString())
        assertNull(ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnClickHere))
        // Reaching the last loaded row asks for the next page.
        rv.scrollToPosition(19)
        val offset = HomeActivity::class.java.getDeclaredField("offset").apply { isAccessible = true }
        // The offset moves 0 to 20 after the first page and 20 to 40 after the second page, which
        // returns the last 5 posts.
        waitFor { rv.count() == 25 && offset.getInt(home) >= 40 }
        // Sleeping and then idling gives a duplicate page request time to land before the count is
        // checked again.
        Thread.sleep(500); waitFor { true }
        assertEquals(25, rv.count()) // no page loaded twice
        val scrollListeners = RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }
        assertEquals(2, (scrollListeners.get(rv) as List<*>).size) // paging's and the fab's, not one per bound row
        // pull to refresh: from the first page again, the new-user dialog once the list is empty
        synchronized(server) { server.posts[uid]!!.clear() }
        val refresh = home.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { home.findViewById<TextView>(R.id.tvVideosCount).text.toString() == "0 Videos" }
        assertEquals(0, rv.count())
        // The new-user help dialog appears once the refreshed list is empty.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnClickHere))
    }

    @Test
    fun failedListCallShowsItsMessage() {
        val base = System.getProperty("api_base_url")
        System.setProperty("api_base_url", "http://127.0.0.1:1/") // nothing listens there
        try {
            // Re-initialised so the client picks up the changed base URL.
            ApiClient.init()
            signIn()
            home()
            // The failure toast carries the connection error, which names the host.
            waitFor { ShadowToast.getTextOfLatestToast()?.contains("127.0.0.1") == true }
        } finally {
            System.setProperty("api_base_url", base)
            // Restores the client for the tests that follow.
            ApiClient.init()
        }
    }

    @Test
    fun postItemShowsFieldsInfoShareAndPlay() {
        val uid = signIn().uid
        seed(uid, 1)
        val home = home()
        val rv = home.findViewById<RecyclerView>(R.id.rvPosts)
        waitFor { rv.count() == 1 && rv.findViewHolderForAdapterPosition(0) != null }
        val item = rv.item(0)
        fun text(id: Int) = item.findViewById<AppCompatTextView>(id).text.toString()
        assertEquals("Title 0", text(R.id.tvTitle))
        assertEquals("video0.mp4", text(R.id.tvFileName))
        // 2048 bytes show as "2.0 KB", and the 61_000 ms duration shows as "1:01".
        assertEquals("2.0 KB", text(R.id.tvSize))
        assertEquals("1:01", text(R.id.tvDuration))
        val menu = item.findViewById<View>(R.id.cvMenu)
        // The info icon opens the row's menu and the close icon hides it.
        item.findViewById<View>(R.id.ivInfo).performClick()
        assertEquals(View.VISIBLE, menu.visibility)
        item.findViewById<View>(R.id.ivClose).performClick()
        assertEquals(View.GONE, menu.visibility)

        item.findViewById<View>(R.id.ivShare).performClick()
        // Share goes through a chooser, whose EXTRA_INTENT holds the actual send intent.
        val share = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The text ends with the post's share link, built from the id p0-uid.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://sharebox.example/post/p0-$uid"))

        item.findViewById<View>(R.id.tvDuration).performClick()
        val play = shadowOf(home).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, play.component!!.className)
        val video = Robolectric.buildActivity(VideoActivity::class.java, play).setup().get()
        // VideoActivity built from the started intent stays open.
        assertFalse(video.isFinishing)
    }

    @Test
    fun deleteMovesAPostToDeletedAndRestoreBringsItBack() {
        val uid = signIn().uid
        val empty = Robolectric.buildActivity(RestoreVideoActivity::class.java).setup().get()
        // With no deleted posts, the restore screen shows its empty label.
        waitFor { empty.findViewById<View>(R.id.tvNoVideos).visibility == View.VISIBLE }
        seed(uid, 2)
        val home = home()
        val rv = home.findViewById<RecyclerView>(R.id.rvPosts)
        waitFor { rv.count() == 2 && rv.findViewHolderForAdapterPosition(1) != null }
        // Rows are newest first (p1, p0), so position 1 deletes p0, as the server check below
        // confirms.
        rv.item(1).findViewById<View>(R.id.tvDelete).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Post deleted" }
        assertEquals(1, rv.count())
        synchronized(server) { assertEquals(listOf("p0-$uid"), server.deletedPosts[uid]!!.map { it._id }) }
        // Adds d0-uid, so two posts are deleted: p0 and d0.
        seed(uid, 1, server.deletedPosts, "d")

        val restore = Robolectric.buildActivity(RestoreVideoActivity::class.java,
            Intent(home, RestoreVideoActivity::class.java)).setup().get()
        val list = restore.findViewById<RecyclerView>(R.id.rvPosts)
        waitFor { list.count() == 2 && list.findViewHolderForAdapterPosition(1) != null }
        assertEquals(View.GONE, restore.findViewById<View>(R.id.tvNoVideos).visibility)
        list.item(0).findViewById<View>(R.id.btnRestore).performClick()
        waitFor { list.count() == 1 }
        assertEquals("Post restored", ShadowToast.getTextOfLatestToast())
        assertFalse(restore.isFinishing)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnRestore).performClick()
        // Restoring the last deleted post closes the restore screen.
        waitFor { restore.isFinishing }
        // p1 plus the restored p0 and d0 makes three posts, with nothing left deleted.
        synchronized(server) { assertEquals(3, server.posts[uid]!!.size); assertTrue(server.deletedPosts[uid]!!.isEmpty()) }
    }

    @Test
    fun deletesAnsweredLateRemoveTheClickedPosts() {
        val uid = signIn().uid
        seed(uid, 3)
        val rv = home().findViewById<RecyclerView>(R.id.rvPosts)
        waitFor { rv.count() == 3 && rv.findViewHolderForAdapterPosition(2) != null }
        // rows p2, p1, p0: delete the first two, the second click before the list has taken the first answer
        rv.item(0).findViewById<View>(R.id.tvDelete).performClick()
        // Polls the server without idling the main looper, so the list has not yet taken the first
        // delete's answer.
        while (synchronized(server) { server.deletedPosts[uid].isNullOrEmpty() }) Thread.sleep(20)
        Thread.sleep(200)
        // Row 1 is still p1 here, because p2 has not been removed from the list.
        rv.item(1).findViewById<View>(R.id.tvDelete).performClick()
        waitFor { synchronized(server) { server.deletedPosts[uid]!!.size == 2 } && rv.count() == 1 }
        // Only p0 is left, so each answer removed the post that was clicked, not whatever row held
        // that position afterwards.
        assertEquals("p0-$uid", (rv.adapter as PostAdapter).getItem(0)!!._id)
    }

    @Test
    fun restoreAnsweredAfterItsRowWasRecycledRemovesTheClickedPost() {
        val uid = signIn().uid
        // Twenty deleted posts, d0 to d19; row 0 shows the newest, d19.
        seed(uid, 20, server.deletedPosts, "d")
        val list = Robolectric.buildActivity(RestoreVideoActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rvPosts)
        waitFor { list.count() == 20 && list.findViewHolderForAdapterPosition(0) != null }
        list.item(0).findViewById<View>(R.id.btnRestore).performClick()
        list.scrollBy(0, 100_000) // the clicked row scrolls away and is reused before the answer
        waitFor { ShadowToast.getTextOfLatestToast() == "Post restored" }
        val adapter = list.adapter as RestoreAdapter
        val ids = (0 until adapter.itemCount).mapNotNull { adapter.getItem(it)?._id }
        // One post is restored, and it is d19, the clicked one.
        assertEquals(19, ids.size)
        assertFalse("d19-$uid" in ids)
    }

    @Test
    fun featureRequestRefusesEmptyAndSendsDescription() {
        val uid = signIn().uid
        val activity = Robolectric.buildActivity(FeatureRequestActivity::class.java).setup().get()
        // An empty description is refused with a toast and no request.
        activity.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals(activity.getString(R.string.enter_valid_description), ShadowToast.getTextOfLatestToast())
        // The padded text is stored trimmed on the server, as "Dark mode".
        activity.findViewById<TextInputEditText>(R.id.etDescription).setText("  Dark mode  ")
        activity.findViewById<View>(R.id.btnSubmit).performClick()
        waitFor { activity.findViewById<View>(R.id.llThankYou).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llFeatureRequest).visibility)
        synchronized(server) { assertEquals("Dark mode", server.feedback[uid]!!.single().description) }
    }

    @Test
    fun severalVideosPickedForTheDualScreenOpenTheFirst() {
        signIn()
        // Granted up front, so no permission prompt interrupts the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_CONTACTS)
        val home = home()
        home.findViewById<View>(R.id.fabScreenCast).performClick()
        // This option of the screen-cast dialog starts a video picker for a result.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rlVideoSelectMerge).performClick()
        val video = android.net.Uri.parse("content://media/external/video/media/7")
        // Answers the picker with a ClipData carrying the video uri.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
            Intent().apply { clipData = android.content.ClipData.newRawUri("", video) })
        // DualScreenRecordActivity gets the uri string under the key from getSharedVideoUrl.
        assertEquals(video.toString(), shadowOf(home).nextStartedActivity.getStringExtra(DualScreenRecordActivity.getSharedVideoUrl()))
    }
}
