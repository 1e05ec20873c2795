/*
 * Feature request screen where the user types a description, which is posted to the backend. On
 * success, the form panel is swapped for a thank-you panel. The profile image is loaded with
 * Glide, with a placeholder icon as the fallback. The submit handler shows a loading indicator
 * before the call and dismisses it in both the success and failure callbacks, so every path ends
 * with it hidden.
 */
package net.fenvavo.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import net.fenvavo.R
import net.fenvavo.api.ApiClient
import net.fenvavo.api.enqueueWith
import net.fenvavo.api.onFailure
import net.fenvavo.api.onSuccess
import net.fenvavo.models.FeatureRequest
import net.fenvavo.util.StorageUrls
import net.fenvavo.views.CircleImageView

class FeatureRequestActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feature_request)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = getString(R.string.feature_request)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The screen starts with the form shown and the thank-you panel hidden; the submit
        // callback later flips both.
        val llThankYou: LinearLayout = findViewById(R.id.llThankYou)
        llThankYou.visibility = View.GONE
        val llFeatureRequest: LinearLayout = findViewById(R.id.llFeatureRequest)
        llFeatureRequest.visibility = View.VISIBLE

        Glide.with(this)
                .load(StorageUrls.getProfileImageUrl())
                .placeholder(R.drawable.ic_account)
                .into(findViewById<CircleImageView>(R.id.ivProfile))

        findViewById<MaterialButton>(R.id.btnSubmit).setOnClickListener({
            val etDescription: TextInputEditText = findViewById(R.id.etDescription)
            val description = etDescription.text.toString().trim()
            if (description.isEmpty()) {
                showToast(R.string.enter_valid_description)
                // Blank or whitespace-only input stops here, before any network call or loading
                // indicator.
                return@setOnClickListener
            }

            showLoading()
            ApiClient.service.sendFeedback(FeatureRequest(description)).enqueueWith {
                onSuccess {
                    dismissLoading()
                    // A 2xx response with a null body still counts as failure and shows the HTTP
                    // status message from message().
                    if (isSuccessful && body() != null) {
                        showToast(R.string.feature_request_submitted)
                        val llThankYou: LinearLayout = findViewById(R.id.llThankYou)
                        llThankYou.visibility = View.VISIBLE
                        val llFeatureRequest: LinearLayout = findViewById(R.id.llFeatureRequest)
                        llFeatureRequest.visibility = View.GONE
                    } else {
                        showToastMessage(message())
                    }
                }
                onFailure {
                    dismissLoading()
                    // The throwable may be null here, so its message is passed on as a nullable
                    // value.
                    showToastMessage(it?.message)
                }
            }
        })

        findViewById<MaterialButton>(R.id.btnHome).setOnClickListener({
            finish()
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar up arrow acts as back, and the method still falls through to the
            // superclass result.
            super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

}
