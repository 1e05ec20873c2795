/*
 * Keeps the list of items for a RecyclerView, where a null entry stands for a loading row, and
 * asks for the next page through ActionCallback.onComplete when the user scrolls near the end.
 * Subclasses only create and bind item rows. The base class picks the view type, inflates the
 * progress row and attaches a single scroll listener on the first item bind. That listener shares
 * isLoading, previousTotal and currentPage with the list. A load starts when the last visible
 * position comes within the threshold of the item count, and it ends once the count grows past the
 * value noted when the load started.
 */
package net.fenvavo.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import net.fenvavo.R
import net.fenvavo.callbacks.ActionCallback

/**
 * The RecyclerView must already have a Grid, Linear or StaggeredGrid layout manager when this is
 * built. Any other manager, or none, falls to the staggered cast in init and throws. The manager
 * is captured once here and is not read again.
 */
abstract class EndlessRecyclerAdapter<T>(view: RecyclerView, callback: ActionCallback?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        val typeItem = 0
        var TYPE_LOADING = 1
    }

    /**
     * This is the number of positions left below the last visible one before a load starts. init
     * multiplies it by the span count, so a 3-span grid uses 15.
     */
    private var visibleThreshold = 5
    private var currentPage = 0
    private val items = mutableListOf<T?>()
    private var previousTotal = 0
    /**
     * It starts as true, so no load is requested until the first items arrive and raise the count
     * above previousTotal.
     */
    private var isLoading = true
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var recyclerView: RecyclerView? = null
    private var loadMoreListener: ActionCallback? = null
    private var pendingPage = 0
    private var scrollListenerAdded = false

    init {
        this.loadMoreListener = callback
        this.recyclerView = view;
        this.layoutManager = view.layoutManager
        // grids load earlier: the threshold counts rows, not items
        visibleThreshold *= when (view.layoutManager) {
            is GridLayoutManager -> (view.layoutManager as GridLayoutManager).spanCount
            is LinearLayoutManager -> 1
            else -> (view.layoutManager as StaggeredGridLayoutManager).spanCount
        }

    }

    /**
     * Picks the largest of the last visible positions, one per staggered span. For example, [7,
     * 12, 9] gives 12, and an empty array gives 0.
     */
    fun findMax(ints: IntArray): Int {
        var maxValue = 0
        for (i in ints.indices) {
            maxValue = if (i == 0 || ints[i] > maxValue) ints[i] else maxValue
        }
        return maxValue
    }

    abstract fun createItemHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    abstract fun bindItemHolder(holder: RecyclerView.ViewHolder, i: Int)

    /**
     * Returns null both for an index at or past the end and for a loading row.
     */
    fun getItem(i: Int): T? {
        if (items.size > i && items[i] != null) {
            return items[i]
        }
        return null
    }

    /**
     * The scroll listener later sees the lower count, then resets previousTotal and currentPage.
     */
    fun clear() {
        isLoading = false;
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * A value already present by equality is skipped, so the list can hold at most one null
     * loading row; addAll makes no such check.
     */
    fun add(t: T?) {
        if (!items.contains(t)) {
            items.add(t)
            notifyItemInserted(items.size - 1)
        }
    }

    fun addAll(objects: List<T>) {
        val position = items.size
        items.addAll(objects)
        notifyItemRangeInserted(position, objects.size)
    }

    fun removeAt(position: Int) {
        if (position != -1) {
            items.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun remove(t: T?) {
        val index = items.indexOf(t)
        removeAt(index)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position] == null) {
            TYPE_LOADING
        } else {
            typeItem
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        if (getItemViewType(i) == typeItem) {
            bindItemHolder(viewHolder, i)

            // one listener for the list, added with the first item row
            if (loadMoreListener != null && recyclerView != null && !scrollListenerAdded) {
                scrollListenerAdded = true
                recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        val totalItemCount: Int = layoutManager?.itemCount ?: 0
                        val lastVisibleItem: Int = when (layoutManager) {
                            is StaggeredGridLayoutManager -> findMax((layoutManager as StaggeredGridLayoutManager).findLastVisibleItemPositions(null))
                            is LinearLayoutManager -> (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                            is GridLayoutManager -> (layoutManager as GridLayoutManager).findLastVisibleItemPosition()
                            else -> 0
                        }
                        // the list shrank (e.g. it was cleared): start paging over
                        if (totalItemCount < previousTotal) {
                            this@EndlessRecyclerAdapter.currentPage = pendingPage
                            previousTotal = totalItemCount
                            // An empty list sets isLoading again, so the first batch of fresh
                            // items ends it in the same way as the initial load.
                            if (totalItemCount == 0) {
                                this@EndlessRecyclerAdapter.isLoading = true
                            }
                        }
                        // new items arrived: the pending load is finished
                        if (this@EndlessRecyclerAdapter.isLoading && totalItemCount > previousTotal) {
                            this@EndlessRecyclerAdapter.isLoading = false;
                            previousTotal = totalItemCount;
                        }

                        // Example: with a threshold of 5, last visible position 40 and 44 items,
                        // 45 > 44, so the next page is requested. isLoading then blocks further
                        // requests until the count grows.
                        if (!isLoading && lastVisibleItem + visibleThreshold > totalItemCount) {
                            currentPage++
                            loadMoreListener?.onComplete()
                            isLoading = true
                            previousTotal = layoutManager?.itemCount ?: 0 // the loading row is not a new page
                        }
                    }
                })
            }
        }
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == typeItem) {
            createItemHolder(group, viewType)
        } else {
            ProgressViewHolder(
                LayoutInflater.from(group.context).inflate(R.layout.item_progress, group, false)
            )
        }
    }

    class ProgressViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
        init {
            val progressBar: ProgressBar = view.findViewById(R.id.progress_bar)
        }
    }
}
