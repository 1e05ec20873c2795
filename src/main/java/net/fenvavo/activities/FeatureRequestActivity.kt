package net.fenvavo.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import c.a.a.c_2
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import net.fenvavo.R
import net.fenvavo.ViewIds
import net.fenvavo.api.ApiClient
import net.fenvavo.api.enqueueWith
import net.fenvavo.models.FeatureRequest
import net.fenvavo.util.StorageUrls
import net.fenvavo.views.CircleImageView

class FeatureRequestActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feature_request)

        setSupportActionBar(findViewById(ViewIds.toolbar))
        supportActionBar?.a(getString(R.string.feature_request))
        supportActionBar?.b(R.drawable.ic_back)
        supportActionBar?.d(true)
        supportActionBar?.f(true)

        val llThankYou: LinearLayout = findViewById(ViewIds.llThankYou)
        llThankYou.visibility = View.GONE
        val llFeatureRequest: LinearLayout = findViewById(ViewIds.llFeatureRequest)
        llFeatureRequest.visibility = View.VISIBLE

        c_2.a(this)
                .a(StorageUrls.getPostUrl())
                .a(R.drawable.ic_account)
                .a(findViewById<CircleImageView>(ViewIds.ivProfile))

        findViewById<MaterialButton>(ViewIds.btnSubmit).setOnClickListener({
            val etDescription: TextInputEditText = findViewById(ViewIds.etDescription)
            val description = etDescription.text.toString().trim()
            if (description.isEmpty()) {
                showToast(R.string.enter_valid_description)
                return@setOnClickListener
            }

            showLoading()
            ApiClient.service.submitFeatureRequest(FeatureRequest(description)).enqueueWith {
                onSuccess {
                    dismissLoading()
                    if (c() && a() != null) {
                        showToast(R.string.feature_request_submitted)
                        val llThankYou: LinearLayout = findViewById(ViewIds.llThankYou)
                        llThankYou.visibility = View.VISIBLE
                        val llFeatureRequest: LinearLayout = findViewById(ViewIds.llFeatureRequest)
                        llFeatureRequest.visibility = View.GONE
                    } else {
                        showToastMessage(d())
                    }
                }
                onFailure {
                    dismissLoading()
                    showToastMessage(it?.message)
                }
            }
        })

        findViewById<MaterialButton>(ViewIds.btnHome).setOnClickListener({
            finish()
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

}
