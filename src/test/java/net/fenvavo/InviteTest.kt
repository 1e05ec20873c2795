/*
 * Drives the three invite paths end to end under Robolectric: the contacts screen that texts an
 * invite link, a referral link that signs a visitor in anonymously and carries the referrer
 * through email sign-up, and the cases where a referral link is ignored. Before each test, a
 * ContentProvider is registered that serves 25 phone contacts, all sharing one PNG thumbnail
 * written by seedContacts. userNode reads a user's database node, and RecyclerView.row forces a
 * layout so that a list position has a bound view. Results on the server are read under
 * synchronized(server).
 */
package net.fenvavo

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import net.fenvavo.activities.ContactsActivity
import net.fenvavo.activities.EmailRegisterActivity
import net.fenvavo.activities.HomeActivity
import net.fenvavo.activities.PasswordRegisterActivity
import net.fenvavo.activities.ReferralActivity
import net.fenvavo.activities.SocialSignInActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

/** The invite link (BaseActivity.shareInvite), the referral link (ReferralActivity, Home's
 *  ReferralValueListener -> user/referral) and the contacts invite (ContactsActivity, ContactAdapter). */
class InviteTest : AppTest() {

    /** The phone's contacts: rows of the Phone table, answered for the columns asked. */
    class PhoneContacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * The query ignores the URI, selection and sort. Every query answers all rows, each giving
         * its value for each requested column, and null for a column the row lacks. The projection
         * must be non-null, because it is both the cursor's column list and the list mapped for
         * each row.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { rows.forEach { row -> addRow(projection!!.map { row[it] }) } }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes are not supported: insert answers null, and delete and update report zero rows
         * changed.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        /**
         * One temp file serves as every contact's thumbnail; seedContacts fills it before each
         * test.
         */
        val photo: File = File.createTempFile("photo", ".png").apply { deleteOnExit() }
        /**
         * i runs from 10 to 34, so there are 25 contacts. For example, i = 10 gives "Contact 10"
         * and "+155500010", and i = 32 gives "+155500032".
         */
        val rows = (10 until 35).map { i ->
            mapOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME to "Contact $i",
                ContactsContract.CommonDataKinds.Phone.NUMBER to "+1555000$i",
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI to Uri.fromFile(photo).toString())
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun seedContacts() {
        // An 8 by 8 PNG makes the thumbnail URI decode to a real bitmap, which the first-row check
        // waits to see as a BitmapDrawable.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to
        // PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
    }

    /**
     * Returns whatever onDataChange stored before addValueEventListener returned. If no snapshot
     * was delivered by then, the result is null; a missing node also gives null from getValue.
     */
    private fun userNode(uid: String): Map<*, *>? {
        var value: Map<*, *>? = null
        FirebaseDatabase.getInstance().reference.child("users").child(uid).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.getValue(Map::class.java) }
            override fun onCancelled(error: DatabaseError) {}
        })
        return value
    }

    /**
     * Robolectric does not lay out views on its own, so after scrolling, the list is measured and
     * laid out at 480 by 800 to create and bind the holder at i. The !! fails if i is still not
     * laid out.
     */
    private fun RecyclerView.row(i: Int): View {
        scrollToPosition(i)
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 800)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Home's profile menu -> Invite friends -> READ_CONTACTS asked, granted -> the phone's contacts a
     *  page at a time; Invite texts the contact the user's short invite link, which leads back to the user. */
    @Test
    fun contactsInviteSendsTheUsersInviteLink() {
        val user = signIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.ivProfile).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.trInviteFriends).performClick()
        // The shadow only records the permission request, so the test grants the permission and
        // then delivers the result to Home itself.
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(ContactsActivity::class.java.name, opened.component!!.className)

        val contacts = Robolectric.buildActivity(ContactsActivity::class.java, opened).setup().get()
        val list = contacts.findViewById<RecyclerView>(R.id.rvContacts)
        // The first page holds 20 of the 25 contacts.
        assertEquals(20, list.adapter!!.itemCount)
        list.row(0).let { row ->
            assertEquals("Contact 10", row.findViewById<TextView>(R.id.tvName).text.toString())
            assertEquals("+155500010", row.findViewById<TextView>(R.id.tvPhone).text.toString())
            waitFor { row.findViewById<ImageView>(R.id.ivUser).drawable is BitmapDrawable }
        }
        // Laying out the last loaded row makes the adapter load the next page, which brings the
        // count to all 25.
        list.row(19)
        assertEquals(25, list.adapter!!.itemCount)

        // Position 22 is i = 32, so the SMS goes to +155500032.
        list.row(22).findViewById<View>(R.id.tvInvite).performClick()
        val sms = shadowOf(contacts).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:+155500032", sms.dataString)
        // The link is the last space-separated word of the SMS body. Dynamic Links resolves it to
        // the deep link, which must carry the sender's uid as invitedby.
        val link = Uri.parse(sms.getStringExtra("sms_body")!!.substringAfterLast(' '))
        val deepLink = FirebaseDynamicLinks.getInstance().getDynamicLink(Intent(Intent.ACTION_VIEW, link)).result.link
        assertEquals(user.uid, deepLink.getQueryParameter("invitedby"))
    }

    /** An invite link opened on a phone with no user: the manifest sends it to ReferralActivity, which signs in
     *  anonymously and stores the referrer; Sign up -> email -> password makes that user the account, and Home sends
     *  the referrer to the server. */
    @Test
    fun referralLinkThenEmailSignUpSendsTheReferrer() {
        val referrer = UUID.randomUUID().toString()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/?invitedby=$referrer"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // The BROWSABLE VIEW intent must resolve through the manifest to ReferralActivity, as a
        // link tapped in a browser would.
        assertEquals(ReferralActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val referral = Robolectric.buildActivity(ReferralActivity::class.java, intent).setup().get()

        // Setting up ReferralActivity leaves an anonymous user whose node records the referrer,
        // with isSignedIn false.
        val user = FirebaseAuth.getInstance().currentUser!!
        assertTrue(user.isAnonymous)
        val node = userNode(user.uid)!!
        assertEquals(referrer, node["referredBy"])
        assertEquals(false, node["isSignedIn"])

        // Sign in only opens the social sign-in screen; the flow continues through Sign up.
        referral.findViewById<View>(R.id.tvSignIn).performClick()
        assertEquals(SocialSignInActivity::class.java.name, shadowOf(referral).nextStartedActivity.component!!.className)
        referral.findViewById<View>(R.id.tvSignUp).performClick()
        val register = Robolectric.buildActivity(EmailRegisterActivity::class.java, shadowOf(referral).nextStartedActivity).setup().get()
        // A random address keeps the account new on every run.
        val email = "friend-${UUID.randomUUID()}@example.com"
        register.findViewById<EditText>(R.id.etEmail).setText(email)
        register.findViewById<View>(R.id.btnNext).performClick()
        val password = Robolectric.buildActivity(PasswordRegisterActivity::class.java, shadowOf(register).nextStartedActivity).setup().get()
        password.findViewById<EditText>(R.id.etPassword).setText("secret1")
        password.findViewById<View>(R.id.btnRegister).performClick()
        var home: Intent? = null
        // Registration finishes asynchronously, so the test waits for the next started activity
        // and keeps it for the Home launch.
        waitFor { shadowOf(password).nextStartedActivity?.also { home = it } != null }
        assertEquals(HomeActivity::class.java.name, home!!.component!!.className)
        // The uid is unchanged and the user is no longer anonymous, which shows the anonymous user
        // became the email account rather than being replaced.
        assertEquals(user.uid, FirebaseAuth.getInstance().uid)
        assertFalse(user.isAnonymous)
        assertEquals(email, synchronized(server) { server.users[user.uid]?.email })

        // Home, started with that intent, sends the referrer. It reaches the server
        // asynchronously, hence the wait before the check.
        Robolectric.buildActivity(HomeActivity::class.java, home).setup()
        waitFor { synchronized(server) { server.referrals[user.uid] } != null }
        assertEquals(referrer, synchronized(server) { server.referrals[user.uid] })
    }

    /** The referral rule: a signed-in user, or a link without a referrer, stores nothing. */
    @Test
    fun referralLinkIsIgnoredWithAUserOrWithoutReferrer() {
        val user = signIn()
        Robolectric.buildActivity(ReferralActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/?invitedby=${UUID.randomUUID()}"))).setup()
        // With a user already signed in, the link keeps that user and writes no referredBy.
        assertEquals(user.uid, FirebaseAuth.getInstance().currentUser!!.uid)
        assertNull(userNode(user.uid)?.get("referredBy"))

        // Once signed out, a link without invitedby signs no one in, anonymously or otherwise.
        FirebaseAuth.getInstance().signOut()
        Robolectric.buildActivity(ReferralActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/?other=1"))).setup()
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
