/*
 * Shows contacts as rows with a name, a phone number and an avatar loaded by Glide, on top of the
 * paging adapter that owns the item list and the load-more scrolling. Only the invite text in each
 * row is clickable, and its tap is routed through the view holder to the onContactClick function
 * passed in by the owner.
 */
package net.fenvavo.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import net.fenvavo.R
import net.fenvavo.callbacks.ActionCallback
import net.fenvavo.models.Contact
import net.fenvavo.views.CircleImageView

/**
 * callback goes unchanged to the base adapter; when it is null, no scroll listener is added and no
 * further pages are requested.
 */
class ContactAdapter(
    val onContactClick: ((Contact) -> Unit?),
    callback: ActionCallback?,
    view: RecyclerView
) :
    EndlessRecyclerAdapter<Contact>(view,callback) {

    override fun createItemHolder(group: ViewGroup, viewType: Int): ContactViewHolder {
        return ContactViewHolder(
            LayoutInflater.from(
                group.context
            ).inflate(R.layout.item_contact, group, false)
        )
    }

    override fun bindItemHolder(holder: RecyclerView.ViewHolder, i: Int) {
        (holder as ContactViewHolder).bind(i)
    }

    inner class ContactViewHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {

        internal fun bind(i: Int) {
            getItem(i)?.let {
                itemView.findViewById<AppCompatTextView>(R.id.tvName).text = it.name
                itemView.findViewById<AppCompatTextView>(R.id.tvPhone).text = it.phone
                Glide.with(itemView.context)
                    .load(it.image)
                    .placeholder(R.drawable.ic_account)
                    .into(itemView.findViewById<CircleImageView>(R.id.ivUser));
                itemView.findViewById<AppCompatTextView>(R.id.tvInvite)
                    .setOnClickListener(this)
            }
        }

        /**
         * The contact is looked up by the holder's position at tap time, so the tap stays correct
         * after rows above it are inserted or removed.
         */
        override fun onClick(view: View?) {
            val contact = getItem(adapterPosition)
            when (view?.id) {
                R.id.tvInvite -> onContactClick.invoke(contact!!)
            }
        }
    }
}
