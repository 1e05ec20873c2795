/*
 * Turns a subscription response into a non-cancelable dialog that either counts down the
 * free-trial days left or says the trial has expired. It acts only when the HTTP call succeeded
 * with a body, the success flag is set and data is null. The day count is worked out in the
 * success callback. The block given to BackgroundTask then calls S3Uploader.totalPostSize before
 * posting the dialog setup to the UI thread.
 */
package net.fenvavo.util

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.Window
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.google.android.material.button.MaterialButton
import net.fenvavo.R
import net.fenvavo.activities.UpgradeActivity
import net.fenvavo.api.ResponseHandler
import net.fenvavo.models.SubscriptionResponse
import java.util.Date
import java.util.concurrent.TimeUnit

internal class TrialExpiryCallback(private val activity: Activity) : (ResponseHandler<SubscriptionResponse>) -> Unit {
    override fun invoke(responseHandler: ResponseHandler<SubscriptionResponse>) {
        onSubscriptionResult(responseHandler)
    }

    /**
     * Only registers callbacks on the handler; all of the dialog work runs inside the success
     * callback.
     */
    fun onSubscriptionResult(responseHandler: ResponseHandler<SubscriptionResponse>) {
        responseHandler.setOnSuccess { response ->
            if (response.isSuccessful && response.body()!=null) {
                val subscriptionResponse = response.body()!!
                if (subscriptionResponse.success && subscriptionResponse.data == null) {
                    //determine the time left until trial period ends
                    val storage = subscriptionResponse.storage
                    // Without a stored creation time the current time is used, so the difference
                    // is about zero and the dialog reports 29 days left.
                    val postCreateTime = if(storage?.createdDateTime!=null) storage.createdDateTime!!.time else Date().time
                    val diffInMillSeconds = Date().time - postCreateTime
                    // toDays truncates, so 5 days and 20 hours elapsed gives 5 and leaves 24 days;
                    // 31 days elapsed gives -2, which later selects the expired text.
                    val expiresInDays = 29 - TimeUnit.MILLISECONDS.toDays(diffInMillSeconds)
                    BackgroundTask {
                        // The catch covers only code that runs directly in this block; the lambda
                        // posted to the UI thread runs later and is outside it.
                        try {
                            val type: PlanType? = subscriptionResponse.data?.type
                            if (type == null) {
                                if(expiresInDays >= 30) {
                                }
                            } else {
                                when (type) {
                                    PlanType.GROWTH, PlanType.SOLO -> {
                                    }
                                    else -> {
                                        if (expiresInDays >= 30) {
                                        }
                                    }
                                }
                            }

                            S3Uploader.totalPostSize(activity)
                            ThreadUtils.runOnUiThread {
                                // Skips the dialog when the activity is already finishing, because
                                // showing a dialog over a finishing activity's window can fail.
                                if (activity == null || activity.isFinishing) {
                                    return@runOnUiThread
                                }
                                val dialog = Dialog(activity)
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                                // Back presses and outside taps cannot close it, so the close icon
                                // is the only dismiss path here; the upgrade button opens
                                // UpgradeActivity without dismissing the dialog.
                                dialog.setCancelable(false)
                                dialog.setContentView(R.layout.dialog_expire)
                                val btnUpgrade = dialog.findViewById<MaterialButton>(R.id.btnUpgrade)
                                btnUpgrade.setOnClickListener {
                                    activity.startActivity(
                                        Intent(
                                            activity,
                                            UpgradeActivity::class.java
                                        )
                                    )
                                }
                                val ivClose = dialog.findViewById<ImageView>(R.id.ivClose)
                                ivClose.setOnClickListener(DismissClickListener(dialog))
                                val tvExpireTime =
                                    dialog.findViewById<AppCompatTextView>(R.id.tvExpireTime)
                                // Zero or more days shows the countdown, for example "end in 0
                                // Days", while any negative count shows the expired message.
                                tvExpireTime.text = if (expiresInDays >= 0) {
                                    "Your Free trail will end in $expiresInDays Days!"
                                } else {
                                    "Your Free trail has Expired!"
                                }
                                // Checked again immediately before show, so the dialog is not
                                // shown for an activity that is finishing at that moment.
                                if (activity == null || activity.isFinishing) {
                                    return@runOnUiThread
                                }
                                dialog.show()
                            }
                        } catch (e: Exception) {
                            // errors while preparing the dialog are ignored
                        }
                    }.execute()
                }
            }
        }
        // A failed request goes to IgnoreErrorHandler, so nothing is shown to the user.
        responseHandler.setOnFailure(IgnoreErrorHandler)
    }
}
