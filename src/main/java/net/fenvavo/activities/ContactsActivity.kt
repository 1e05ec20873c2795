/*
 * Lists the device's phone entries sorted by display name, a page of up to pageSize rows per
 * query, and appends each page to the adapter. onComplete, the ActionCallback handed to the
 * adapter, asks for the next page. offset is the only paging state, and it grows by the rows each
 * query read.
 */
package net.fenvavo.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.fenvavo.R
import net.fenvavo.adapters.ContactAdapter
import net.fenvavo.callbacks.ActionCallback
import net.fenvavo.models.Contact

// The phone's contacts, a page at a time; each can be invited by SMS with the invite link
class ContactsActivity : BaseActivity(), ActionCallback {

    private lateinit var contactAdapter: ContactAdapter
    /**
     * Rows already added. Each query re-reads the whole table and starts at this cursor position.
     */
    private var offset = 0
    private val pageSize = 20

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts)
        shareInvite()

        val rvContacts = findViewById<RecyclerView>(R.id.rvContacts)
        rvContacts.layoutManager = LinearLayoutManager(this)
        contactAdapter = ContactAdapter({ contact -> invite(contact) }, this, rvContacts)
        rvContacts.adapter = contactAdapter
        loadContacts()
    }

    override fun onComplete() {
        loadContacts()
    }

    private fun loadContacts() {
        val contacts = mutableListOf<Contact>()
        contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
            ),
            null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
        )?.use { cursor ->
            if (cursor.moveToPosition(offset)) {
                // moveToPosition already placed the cursor on a row, so the do-while reads that
                // row before moving on, and stops at pageSize rows or at the last row. With 45
                // entries, the calls add 20, 20 and 5 rows; a fourth call adds nothing because
                // position 45 does not exist.
                do {
                    // The indices follow the projection order: name, number, then photo thumbnail
                    // Uri.
                    contacts.add(Contact(cursor.getString(0), cursor.getString(1), cursor.getString(2)))
                } while (contacts.size < pageSize && cursor.moveToNext())
            }
        }
        // An empty page leaves offset unchanged, so a later call tries the same position again.
        offset += contacts.size
        contactAdapter.addAll(contacts)
    }

    private fun invite(contact: Contact) {
        val link = getDynamicLink()
        if (link == null) {
            showToast(R.string.error_message)
            return
        }
        // If startActivity throws, for example because no app handles smsto, a message is shown
        // instead of a crash.
        try {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + contact.phone))
            intent.putExtra("sms_body", getString(R.string.invite_message, link.toString()))
            startActivity(intent)
        } catch (e: Exception) {
            showToast(R.string.unable_to_share)
        }
    }
}
