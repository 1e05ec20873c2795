/*
 * Reacts to a Firebase Realtime Database value by reading it as a ReferSnapShot and, when it names
 * a referrer, sends a referFriend request through ApiClient. Cancellation is ignored.
 */
package net.fenvavo.activities

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import net.fenvavo.api.ApiClient
import net.fenvavo.api.enqueueWith
import net.fenvavo.api.onFailure
import net.fenvavo.api.onSuccess
import net.fenvavo.models.ReferRequest
import net.fenvavo.models.ReferSnapShot

class ReferralValueListener : ValueEventListener {

    override fun onCancelled(error: DatabaseError) {
        // No operation
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        // getValue returns null when the snapshot holds no data, and let then skips the whole
        // step.
        snapshot.getValue(ReferSnapShot::class.java)?.let { referSnapShot ->
            if (referSnapShot.referredBy != null) {
                // The referrer is wrapped in a ReferRequest and the call is queued with
                // enqueueWith.
                ApiClient.service.referFriend(ReferRequest(referSnapShot.referredBy!!))
                    .enqueueWith {
                        onSuccess { response ->
                            response.isSuccessful
                        }
                        onFailure { error ->
                            error?.message
                        }
                    }
            }
        }
    }
}
