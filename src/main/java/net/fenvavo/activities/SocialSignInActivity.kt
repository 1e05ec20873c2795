/*
 * Runs the social sign-in screen, with Facebook, Google and Instagram buttons plus links to the
 * email register and sign-in screens. Each provider button starts its own login flow. Facebook
 * results come back through the callback registered in onCreate, which needs onActivityResult to
 * forward every result. Google results are picked up in onActivityResult by request code, and the
 * Instagram dialog hands its code back through onTextEntered. Facebook and Google credentials are
 * linked to the current Firebase user or used to sign in. New users are registered with the
 * backend and may get a profile picture uploaded, and every successful path ends in proceedToHome.
 * The shared photoUrl field must be set before registerUser runs.
 */
package net.fenvavo.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import java.io.File
import java.io.FileOutputStream
import net.fenvavo.R
import net.fenvavo.api.ApiClient
import net.fenvavo.api.RetrofitServiceFactory
import net.fenvavo.api.enqueueWith
import net.fenvavo.api.onFailure
import net.fenvavo.api.onResponse
import net.fenvavo.callbacks.TextCallback
import net.fenvavo.callbacks.TwoTextCallback
import net.fenvavo.models.RegisterRequest
import net.fenvavo.util.FilePaths
import net.fenvavo.util.InstagramLoginDialog
import net.fenvavo.util.OnboardingPrefs
import net.fenvavo.util.S3Uploader

/**
 * Acts as the click listener for all five buttons, and as the TextCallback that receives the
 * Instagram authorization code in onTextEntered.
 */
class SocialSignInActivity : BaseActivity(), View.OnClickListener, TextCallback {
    /**
     * Holds the Facebook login callback registered in onCreate; it only fires if onActivityResult
     * passes results on to it.
     */
    private lateinit var callbackManager: CallbackManager
    private lateinit var googleClient: GoogleSignInClient
    private lateinit var auth: FirebaseAuth
    /**
     * Profile picture address that registerUser reads once the backend registration succeeds;
     * non-null means download and upload the picture, null means go straight home. It is set in
     * onActivityResult for Google and in the Facebook linking branch.
     */
    private var photoUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_social_sign_in)

        // The ID token request is required because signInWithGoogle builds its Firebase credential
        // from acct.idToken; without it that token would be missing.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        gso.requestIdToken(getString(R.string.default_web_client_id))
        gso.requestEmail()
        val googleSignInOptions = gso.build()

        // Must exist before the registerCallback call below, which binds the Facebook result
        // handler to this manager.
        callbackManager = CallbackManager.Factory.create()
        googleClient = GoogleSignIn.getClient(this, googleSignInOptions)
        auth = FirebaseAuth.getInstance()

        findViewById<AppCompatTextView>(R.id.tvRegister).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvFacebook).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvGoogle).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvInstagram).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvSignIn).setOnClickListener(this)

        // A successful Facebook login passes its access token to signInWithFacebook. A cancel is
        // ignored and leaves the screen as it is, while an error shows the exception message.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                signInWithFacebook(loginResult.accessToken)
            }

            override fun onCancel() {}
            override fun onError(error: FacebookException) {
                showToastMessage(error.message)
            }
        })
    }


    /**
     * Decides what to do with a Firebase session that survives from before. A verified email goes
     * straight home. An anonymous user has onboarding data and preferences cleared and is signed
     * out, so the provider flows start from no user. Any other user stays here and sees the
     * not-verified toast. With no user, nothing happens.
     */
    override fun onStart() {
        super.onStart()
        val user = auth.currentUser
        if (user != null) {
            if (user.isEmailVerified) {
                markSignedIn()
                proceedToHome()
            } else if (user.isAnonymous) {
                OnboardingPrefs.clearUserData(this)
                OnboardingPrefs.clearPreferences(this)
                FirebaseAuth.getInstance().signOut()
            } else {
                showToast(R.string.email_address_not_verified)
            }
        }
    }

    /**
     * Turns a Facebook token into a Firebase credential, then takes one of two branches. If a
     * Firebase user already exists, the credential is linked to that account; otherwise it signs
     * in with it. In both branches a new user gets a registration event and registerUser, with the
     * loading indicator left up until registerUser ends. A returning user dismisses loading and
     * goes home.
     */
    private fun signInWithFacebook(token: AccessToken) {
        showLoading()
        val credential = FacebookAuthProvider.getCredential(token.token)
        val fbAuth = FirebaseAuth.getInstance()
        // Linking keeps the existing Firebase uid, so data already tied to that account stays with
        // it.
        if (fbAuth.currentUser != null) {

            val user = FirebaseAuth.getInstance().currentUser!!
            user.linkWithCredential(credential).addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    if (task.isSuccessful) {
                        val firebaseUser = auth.currentUser
                        // A result with no additionalUserInfo is treated like a returning user and
                        // sent home, not registered.
                        if (task.result?.additionalUserInfo != null && task.result!!.additionalUserInfo!!.isNewUser) {
                            if (firebaseUser != null) {
                                try {
                                    // Interpolating the nullable photo into a string always yields
                                    // a String. So unless the loop below throws, photoUrl ends up
                                    // non-null and registerUser will try to download a picture.
                                    var url = "${auth.currentUser?.photoUrl}"
                                    // prefer the large Facebook profile picture when a Facebook profile is linked
                                    if (auth.currentUser?.providerData != null)
                                        for (profile in auth.currentUser!!.providerData!!) {
                                            if (profile.providerId == "facebook.com") {
                                                // The loop keeps overwriting url, so the last
                                                // facebook.com entry wins; for example, uid 12345
                                                // gives a 500-pixel-high picture address for that
                                                // id.
                                                url = "https://graph.facebook.com/${profile.uid}/picture?height=500"
                                            }
                                        }
                                    photoUrl = url
                                } catch (ex: Exception) {
                                }
                                // The registration event is logged before the backend call, so it
                                // is recorded even if registerUser later fails.
                                val params = Bundle()
                                params.putString("fb_registration_method", "Facebook")
                                AppEventsLogger.newLogger(this@SocialSignInActivity)
                                        .logEvent("fb_mobile_complete_registration", params)
                                registerUser(firebaseUser)
                            }
                        } else {
                            dismissLoading()
                            proceedToHome()
                        }
                    } else {
                        dismissLoading()
                        showToast(R.string.authentication_failed)
                    }
                }
            })
        } else {
            // Without a current user, this signs in directly. The listener is tied to this
            // activity, and on failure the task's exception message is shown, falling back to the
            // generic authentication string.
            auth.signInWithCredential(credential)
                    .addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
                        override fun onComplete(task: Task<AuthResult>) {
                            if (task.isSuccessful) {
                                val firebaseUser = auth.currentUser
                                if (task.result?.additionalUserInfo != null && task.result!!.additionalUserInfo!!.isNewUser) {
                                    if (firebaseUser != null) {
                                        val params = Bundle()
                                        params.putString("fb_registration_method", "Facebook")
                                        AppEventsLogger.newLogger(this@SocialSignInActivity)
                                                .logEvent("fb_mobile_complete_registration", params)
                                        registerUser(firebaseUser)
                                    }
                                } else {
                                    dismissLoading()
                                    proceedToHome()
                                }
                            } else {
                                dismissLoading()
                                val msg = task.exception?.message
                                if (msg != null)
                                    showToastMessage(msg)
                                else showToast(R.string.authentication_failed)
                            }
                        }
                    })
        }
    }

    /**
     * Follows the same link-or-sign-in and new-versus-returning logic as signInWithFacebook,
     * tagged "Google". photoUrl was already set from the Google account in onActivityResult.
     */
    private fun signInWithGoogle(acct: GoogleSignInAccount) {
        showLoading()
        // Only the ID token is passed; the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        val fbAuth = FirebaseAuth.getInstance()
        if (fbAuth.currentUser != null) {
            val user = FirebaseAuth.getInstance().currentUser!!
            user.linkWithCredential(credential)
                    .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                        override fun onComplete(task: Task<AuthResult>) {
                            if (task.isSuccessful) {
                                val firebaseUser = auth.currentUser
                                if (task.result?.additionalUserInfo != null && task.result!!.additionalUserInfo!!.isNewUser) {
                                    if (firebaseUser != null) {
                                        val params = Bundle()
                                        params.putString("fb_registration_method", "Google")
                                        AppEventsLogger.newLogger(this@SocialSignInActivity)
                                                .logEvent("fb_mobile_complete_registration", params)
                                        registerUser(firebaseUser)
                                    }
                                } else {
                                    dismissLoading()
                                    proceedToHome()
                                }
                            } else {
                                dismissLoading()
                                // The linking failure shows only the generic string, not the
                                // task's exception message.
                                showToast(R.string.authentication_failed)
                            }
                        }
                    })
        } else {

            auth.signInWithCredential(credential)
                    .addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
                        override fun onComplete(task: Task<AuthResult>) {
                            if (task.isSuccessful) {
                                val firebaseUser = auth.currentUser
                                if (task.result?.additionalUserInfo != null && task.result!!.additionalUserInfo!!.isNewUser) {
                                    if (firebaseUser != null) {
                                        val params = Bundle()
                                        params.putString("fb_registration_method", "Google")
                                        AppEventsLogger.newLogger(this@SocialSignInActivity)
                                                .logEvent("fb_mobile_complete_registration", params)
                                        registerUser(firebaseUser)
                                    }
                                } else {
                                    dismissLoading()
                                    proceedToHome()
                                }
                            } else {
                                dismissLoading()
                                showToast(R.string.authentication_failed)
                            }
                        }
                    })
        }
    }

    /**
     * Registers a Firebase user with the backend using its display name, email and uid. A non-2xx
     * response, or a body whose success is not true, counts as failure. A missing body counts too,
     * since null is not true. Failure dismisses loading and shows the body message, or else the
     * HTTP message. On success the picture step runs only if photoUrl is set.
     */
    private fun registerUser(it: FirebaseUser) {
        val registerRequest = RegisterRequest()
        registerRequest.name = it.displayName
        registerRequest.email = it.email
        registerRequest.userId = it.uid
        enqueueWith(ApiClient.service.registerFirebase(registerRequest)) {
            onResponse {
                if (!it.isSuccessful || it.body()?.success != true) {
                    dismissLoading()
                    showToastMessage(it.body()?.message ?: it.message())
                    return@onResponse
                }
                if (photoUrl != null) {
                    // Glide loads photoUrl as a Bitmap into a one-off target, so the image is only
                    // used inside onResourceReady and never shown in a view.
                    val requestBuilder: RequestBuilder<Bitmap> = Glide.with(this@SocialSignInActivity).asBitmap()
                    requestBuilder.load(photoUrl)
                    requestBuilder.into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            try {
                                val filePath =
                                        FilePaths.getProfileCachePath(this@SocialSignInActivity)
                                // Errors while writing the file are swallowed, and the upload is
                                // still attempted with whatever is at filePath.
                                try {
                                    val out = FileOutputStream(File(filePath))
                                    // PNG is lossless, so Android ignores the quality value of 90
                                    // here.
                                    resource.compress(Bitmap.CompressFormat.PNG, 90, out)
                                    out.close()
                                } catch (ex: Exception) {
                                }
                                // Both upload outcomes call proceedToHome, so the upload result
                                // never keeps the user on this screen.
                                S3Uploader.uploadProfileImage(
                                        this@SocialSignInActivity,
                                        filePath,
                                        object : TwoTextCallback {
                                            override fun onPrimaryText(value: String) {
                                                proceedToHome()
                                            }

                                            override fun onSecondaryText(value: String) {
                                                proceedToHome()
                                            }
                                        })
                            } catch (e: Exception) {
                                // Any other failure in this step, such as getting the cache path,
                                // also goes home, so the new user is never left on the loading
                                // screen.
                                proceedToHome()
                            }
                        }

                        // Nothing needs releasing, because the bitmap is used only inside
                        // onResourceReady.
                        override fun onLoadCleared(placeholder: Drawable?) {}

                        // no picture to store: the user goes home without it, as when its upload fails
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            dismissLoading()
                            proceedToHome()
                        }
                    })
                } else {
                    dismissLoading()
                    proceedToHome()
                }
            }

            // Network or conversion failures end the flow here, and the user stays on this screen.
            onFailure {
                dismissLoading()
                showToastMessage(it?.message)
            }
        }
    }

    /**
     * CLEAR_TASK with NEW_TASK removes this screen and everything under it, so Back from home
     * cannot return to sign-in.
     */
    private fun proceedToHome() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Runs the Instagram flow as three chained calls. The code is exchanged for an access token
     * using the app id, secret, the "authorization_code" grant type and the redirect address. The
     * token fetches the id and username from the graph service. The backend then turns that
     * profile into a custom token for Firebase. Each step's failure dismisses loading and shows a
     * message. This path never calls registerUser.
     */
    override fun onTextEntered(value: String) {
        showLoading()
        // This factory is built without arguments; the profile call below uses one built with
        // insta_graph_url.
        val codeService = RetrofitServiceFactory()
                .createService(this)
        enqueueWith(
                codeService.exchangeInstaCode(
                        getString(R.string.app_id), getString(R.string.app_secret),
                        "authorization_code", getString(
                        R.string.redirect_url
                ), value
                )
        ) {
            onResponse {
                if (it.isSuccessful && it.body() != null) {
                    val tokenResponse = it.body()!!
                    val profileService = RetrofitServiceFactory(R.string.insta_graph_url)
                            .createService(this@SocialSignInActivity)
                    enqueueWith(
                            profileService
                                    .getInstaProfile("id,username", tokenResponse.access_token)
                    ) {
                        onResponse {
                            // A missing profile body ends the flow with the HTTP status message.
                            if (it.body() != null) {
                                val userResponse = it.body()
                                if (userResponse != null) {
                                    val registerRequest = RegisterRequest()
                                    // The Instagram username fills both name and userName, since
                                    // the profile fetch asks only for id and username.
                                    registerRequest.userId = userResponse.id
                                    registerRequest.name = userResponse.username
                                    registerRequest.userName = userResponse.username
                                    enqueueWith(
                                            ApiClient.service
                                                    .getInstaAccess(registerRequest)
                                    ) {
                                        onResponse {
                                            // A response without an access token is treated as
                                            // failure, whatever its HTTP status.
                                            val token = it.body()?.accessToken
                                            if (token != null) {
                                                val params = Bundle()
                                                params.putString("fb_registration_method", "Instagram")
                                                AppEventsLogger.newLogger(this@SocialSignInActivity)
                                                        .logEvent("fb_mobile_complete_registration", params)

                                                auth.signInWithCustomToken(token).addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                                                    override fun onComplete(task: Task<AuthResult>) {
                                                        // Loading is dismissed before checking the result,
                                                        // so it is cleared whether or not Firebase accepts
                                                        // the custom token.
                                                        dismissLoading()
                                                        if (task.isSuccessful) proceedToHome()
                                                        else showToastMessage(task.exception?.message)
                                                    }
                                                })
                                            } else {
                                                dismissLoading()
                                                showToastMessage(it.body()?.message ?: it.message())
                                            }
                                        }
                                        onFailure {
                                            dismissLoading()
                                            showToastMessage(it?.message)
                                        }
                                    }
                                }
                            } else {
                                dismissLoading()
                                showToastMessage(it.message())
                            }
                        }

                        onFailure {
                            dismissLoading()
                            showToastMessage(it?.message)
                        }
                    }
                } else {
                    dismissLoading()
                    showToastMessage(it.message())
                }
            }

            onFailure {
                dismissLoading()
                showToastMessage(it?.message)
            }
        }
    }

    /**
     * Handles the Google result when the request code matches, then always forwards the result to
     * the Facebook callback manager. Without that forwarding, the callback registered in onCreate
     * would never run.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result returned from launching the Activity
        // to handle Google Sign In
        if (requestCode == RC_SIGN_IN) {

            // get the SignIn task
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when Google sign-in fails, which shows the
                // google_sign_in_failed toast instead of continuing.
                val account = task.getResult(ApiException::class.java)
                if (account != null) {
                    // Set before signInWithGoogle so that registerUser, which runs later, sees the
                    // Google photo.
                    photoUrl = account.photoUrl?.toString()
                    signInWithGoogle(account)
                } else {
                    showToast(R.string.authentication_failed)
                }
            } catch (e: ApiException) {
                showToast(R.string.google_sign_in_failed)
            }
        }
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The three provider buttons start their flow and return early. Register and sign-in pick a
     * target screen and fall through to startActivity, while any other id returns without doing
     * anything.
     */
    override fun onClick(v: View) {
        val intent: Intent
        when (v.id) {
            R.id.tvFacebook -> {
                // Asks Facebook for the public_profile and user_friends read permissions; the
                // result arrives through callbackManager.
                LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile", "user_friends"))
                return
            }
            R.id.tvGoogle -> {
                val signInIntent = googleClient.signInIntent
                startActivityForResult(signInIntent, RC_SIGN_IN)
                return
            }
            R.id.tvInstagram -> {
                // The activity is passed for both arguments. It implements TextCallback, whose
                // onTextEntered starts the Instagram code exchange.
                val instagramLoginDialog = InstagramLoginDialog(this, this@SocialSignInActivity)
                instagramLoginDialog.setCancelable(true)
                instagramLoginDialog.show()
                return
            }
            R.id.tvRegister -> intent = Intent(this, EmailRegisterActivity::class.java)
            R.id.tvSignIn -> intent = Intent(this, SignInActivity::class.java)
            else -> return
        }
        startActivity(intent)
    }

    companion object {
        /**
         * Request code passed to startActivityForResult for Google sign-in and matched again in
         * onActivityResult to tell that result apart.
         */
        private const val RC_SIGN_IN = 9001
    }
}
