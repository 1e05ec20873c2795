/*
 * Lets a visitor sign up or sign in with Facebook, Google or Instagram, and sends them to the home
 * screen once Firebase holds their account. Facebook and Google results become Firebase
 * credentials, which are either linked to the user already signed in or used for a fresh sign-in.
 * A new account is then registered with the app's backend through registerUser, which also saves
 * and uploads a profile picture when pictureUrl is set. Instagram takes a longer path: a code from
 * the login dialog is traded for a token, the profile is read, and the backend returns a custom
 * token that Firebase signs in with. onCreate must run first, since it builds the Google client,
 * the Facebook callback manager and mAuth that the other methods use.
 */
package net.fenvavo.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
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
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import java.io.File
import java.io.FileOutputStream
import net.fenvavo.R
import net.fenvavo.api.RetrofitServiceFactory
import net.fenvavo.api.ApiClient
import net.fenvavo.api.enqueueWith
import net.fenvavo.api.onFailure
import net.fenvavo.api.onSuccess
import net.fenvavo.callbacks.TextCallback
import net.fenvavo.callbacks.TwoTextCallback
import net.fenvavo.models.RegisterRequest
import net.fenvavo.util.FilePaths
import net.fenvavo.util.InstagramLoginDialog
import net.fenvavo.util.OnboardingPrefs
import net.fenvavo.util.S3Uploader

class SocialSignUpActivity : BaseActivity(), View.OnClickListener, TextCallback {

    /**
     * The same default FirebaseAuth instance that FirebaseAuth.getInstance() returns elsewhere in
     * this class; it is set in onCreate, so it must not be read before that.
     */
    private lateinit var mAuth: FirebaseAuth
    /**
     * Receives Facebook login results forwarded from onActivityResult and passes them to the
     * callback registered in onCreate.
     */
    private lateinit var mCallbackManager: CallbackManager
    private lateinit var mGoogleSignInClient: GoogleSignInClient

    /**
     * Profile picture address read by registerUser after the backend accepts a new account. The
     * Google path sets it from the account photo, which may be null. The Facebook path sets it
     * only when a credential is linked, not on a fresh sign-in.
     */
    private var pictureUrl: String? = null

    /**
     * Turns a Facebook access token into a Firebase credential. A brand-new account is handed to
     * registerUser, which then owns hiding the loading indicator and moving on. An existing
     * account goes straight home. A failed task shows the authentication-failed toast.
     */
    private fun signInWithFacebook(token: AccessToken) {
        showLoading()
        val credential = FacebookAuthProvider.getCredential(token.token)
        // A signed-in user gets the credential linked, otherwise it is used to sign in
        if (FirebaseAuth.getInstance().currentUser != null) {
            FirebaseAuth.getInstance().currentUser!!.linkWithCredential(credential)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val user = mAuth.currentUser
                            // isNewUser tells a first-time account apart from a returning one;
                            // only first-time accounts are registered with the backend and logged
                            // as a completed registration.
                            if (task.result?.additionalUserInfo != null && task.result?.additionalUserInfo!!.isNewUser) {
                                if (user != null) {
                                    try {
                                        // Starts from the Firebase photo and then looks through
                                        // the provider entries. A Facebook entry replaces the
                                        // photo with a graph picture address built from that
                                        // profile's uid and a 500 height parameter.
                                        var photoUrl = mAuth.currentUser?.photoUrl.toString()

                                        if (mAuth.currentUser?.providerData != null) {
                                            for (profile in mAuth.currentUser?.providerData!!) {
                                                if (profile.providerId == "facebook.com") {
                                                    @Suppress("SpellCheckingInspection")
                                                    photoUrl = "https://graph.facebook.com/" + profile.uid + "/picture?height=500"
                                                }
                                            }
                                        }

                                        pictureUrl = photoUrl
                                    } catch (ex: Exception) {
                                        //ignore
                                    }

                                    val params = Bundle()
                                    params.putString("fb_registration_method", "Facebook")
                                    // Records a completed registration for analytics, tagged with
                                    // the sign-in method in the params bundle.
                                    AppEventsLogger.newLogger(this).logEvent("fb_mobile_complete_registration", params)

                                    registerUser(user)
                                }
                                // Returns before dismissLoading and proceedToHome, because
                                // registerUser finishes the flow for a new user once the backend
                                // answers.
                                return@addOnCompleteListener
                            }
                            dismissLoading()
                            proceedToHome()
                        } else {
                            dismissLoading()
                            showToast(R.string.authentication_failed)
                        }
                    }
        } else {
            // No one is signed in here, so the credential signs in directly. The listener is tied
            // to this activity, so it is removed if the activity stops before the task completes.
            mAuth.signInWithCredential(credential)
                    .addOnCompleteListener(this) { task ->
                        if (task.isSuccessful) {
                            val user = mAuth.currentUser

                            if (task.result?.additionalUserInfo != null && task.result?.additionalUserInfo!!.isNewUser) {
                                if (user != null) {
                                    val params = Bundle()
                                    params.putString("fb_registration_method", "Facebook")
                                    AppEventsLogger.newLogger(this).logEvent("fb_mobile_complete_registration", params)

                                    registerUser(user)
                                }
                                return@addOnCompleteListener
                            }
                            dismissLoading()
                            proceedToHome()
                        } else {
                            dismissLoading()
                            showToast(R.string.authentication_failed)
                        }
                    }
        }
    }

    /**
     * Mirrors signInWithFacebook for a Google account, with the same link-or-sign-in split and the
     * same new-user handling. The ID token comes from requestIdToken in onCreate. The access token
     * argument is passed as null.
     */
    private fun signInWithGoogle(account: GoogleSignInAccount) {

        showLoading()

        val credential = GoogleAuthProvider.getCredential(account.idToken, null)

        if (FirebaseAuth.getInstance().currentUser != null) {
            FirebaseAuth.getInstance().currentUser!!.linkWithCredential(credential)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val user = mAuth.currentUser

                            if (task.result?.additionalUserInfo != null && task.result?.additionalUserInfo!!.isNewUser) {
                                if (user != null) {
                                    val params = Bundle()
                                    params.putString("fb_registration_method", "Google")
                                    AppEventsLogger.newLogger(this).logEvent("fb_mobile_complete_registration", params)

                                    registerUser(user)
                                }
                                return@addOnCompleteListener
                            }
                            dismissLoading()
                            proceedToHome()
                        } else {
                            dismissLoading()
                            showToast(R.string.authentication_failed)
                        }
                    }
        } else {
            mAuth.signInWithCredential(credential)
                    .addOnCompleteListener(this) { task ->
                        if (task.isSuccessful) {
                            val user = mAuth.currentUser

                            if (task.result?.additionalUserInfo != null && task.result?.additionalUserInfo!!.isNewUser) {
                                if (user != null) {
                                    val params = Bundle()
                                    params.putString("fb_registration_method", "Google")
                                    AppEventsLogger.newLogger(this).logEvent("fb_mobile_complete_registration", params)

                                    registerUser(user)
                                }
                                return@addOnCompleteListener
                            }
                            dismissLoading()
                            proceedToHome()
                        } else {
                            dismissLoading()
                            showToast(R.string.authentication_failed)
                        }
                    }
        }
    }

    /**
     * Sends the Firebase user's name, email and uid to the backend. On acceptance, it goes home at
     * once when there is no pictureUrl. Otherwise it first downloads the picture with Glide,
     * writes it to the profile cache path and uploads it, then goes home.
     */
    private fun registerUser(user: FirebaseUser) {
        val request = RegisterRequest()
        request.name = user.displayName
        request.email = user.email
        request.userId = user.uid

        val call = ApiClient.service
                .registerFirebase(request)

        call.enqueueWith { handler ->
            handler.onSuccess { _ ->
                if (!isSuccessful || body()?.success != true) {
                    dismissLoading()
                    showToastMessage(body()?.message ?: message())
                    return@onSuccess
                }
                if (pictureUrl != null) {
                    // The picture is decoded as a Bitmap rather than shown in a view, so that it
                    // can be written to a file before upload.
                    val requestBuilder = Glide.with(this@SocialSignUpActivity)
                            .asBitmap()
                            .load(pictureUrl)
                    val imageTarget = object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                            try {
                                val path = FilePaths.getProfileCachePath(this@SocialSignUpActivity)

                                try {
                                    //write the bitmap to a file
                                    val fos = FileOutputStream(File(path))
                                    // PNG is lossless, so the quality argument of 90 has no effect
                                    // on the output.
                                    resource.compress(Bitmap.CompressFormat.PNG, 90, fos)
                                    fos.close()
                                } catch (ex: Exception) {
                                    //ignore
                                }

                                // The upload's success and failure callbacks both go home, so a
                                // failed upload never blocks sign-up. Loading is not dismissed
                                // here because proceedToHome finishes the activity.
                                S3Uploader.uploadProfileImage(this@SocialSignUpActivity, path, object : TwoTextCallback {
                                    override fun onPrimaryText(path: String) {
                                        proceedToHome()
                                    }

                                    override fun onSecondaryText(arg: String) {
                                        proceedToHome()
                                    }
                                })
                            } catch (ex: Exception) {
                                proceedToHome()
                            }
                        }

                        // Nothing to release: the bitmap is used only inside onResourceReady.
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }

                        // no picture to store: the user goes home without it, as when its upload fails
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            dismissLoading()
                            proceedToHome()
                        }
                    }
                    requestBuilder.into(imageTarget)
                } else {

                    dismissLoading()

                    proceedToHome()
                }
            }
            // A network-level failure, as opposed to a rejection in the response, leaves the user
            // on this screen with the error message.
            handler.onFailure { exception ->
                dismissLoading()
                showToastMessage(exception?.message)
            }
        }
    }

    /**
     * Clearing the task and starting a new one makes HomeActivity the only activity on the back
     * stack, so Back cannot return to sign-up. finish() also ends this activity.
     */
    private fun proceedToHome() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Called by the InstagramLoginDialog opened in onClick, with the authorization code the user
     * obtained. Each of the four steps below hides the loading indicator and shows a message when
     * it fails. Only the final Firebase sign-in leads home.
     */
    override fun onTextEntered(text: String) {
        showLoading()
        val appId = getString(R.string.app_id)
        val appSecret = getString(R.string.app_secret)
        val redirectUrl = getString(R.string.redirect_url)

        // Trades the code for an access token, sending the app id, secret and redirect address
        // from string resources with grant type authorization_code.
        val call = RetrofitServiceFactory()
                .createService(this).exchangeInstaCode(appId, appSecret, "authorization_code", redirectUrl, text)
        call.enqueueWith { responseHandler ->
            responseHandler.onSuccess { response ->
                if (response.isSuccessful && response.body() != null) {
                    val accessToken = response.body()!!.access_token
                    // A second service built on the insta_graph_url base reads the profile, asking
                    // only for the id and username fields.
                    val retrofitService = RetrofitServiceFactory(R.string.insta_graph_url).createService(this@SocialSignUpActivity)
                    val call = retrofitService.getInstaProfile("id,username", accessToken)
                    call.enqueueWith { responseHandler ->
                        responseHandler.onSuccess { userDetailsResponse ->
                            if (userDetailsResponse.body() != null) {

                                val instaUser = userDetailsResponse.body()!!
                                val registerRequest = RegisterRequest()
                                // The Instagram id becomes the backend user id, and the username
                                // fills both the name and the user name fields.
                                registerRequest.userId = instaUser.id
                                registerRequest.name = instaUser.username
                                registerRequest.userName = instaUser.username
                                val call = ApiClient.service
                                        .getInstaAccess(registerRequest)
                                call.enqueueWith { responseHandler ->
                                    responseHandler.onSuccess { response ->
                                        val token = response.body()?.accessToken
                                        if (token != null) {
                                            val params = Bundle()
                                            params.putString("fb_registration_method", "Instagram")
                                            AppEventsLogger.newLogger(this@SocialSignUpActivity).logEvent("fb_mobile_complete_registration", params)

                                            // Signing in with the custom token makes the
                                            // backend-chosen account the current Firebase user.
                                            mAuth
                                                    .signInWithCustomToken(token)
                                                    .addOnCompleteListener { task ->
                                                        dismissLoading()
                                                        if (task.isSuccessful) proceedToHome()
                                                        else showToastMessage(task.exception?.message)
                                                    }
                                        } else {
                                            dismissLoading()
                                            showToastMessage(response.body()?.message ?: response.message())
                                        }
                                    }
                                    responseHandler.onFailure { exception ->
                                        dismissLoading()
                                        showToastMessage(exception?.message)
                                    }
                                }
                            } else {
                                dismissLoading()
                                showToastMessage(userDetailsResponse.message())
                            }
                        }
                        responseHandler.onFailure { exception ->
                            dismissLoading()
                            showToastMessage(exception?.message)
                        }
                    }
                } else {
                    dismissLoading()
                    showToastMessage(response.message())
                }
            }
            responseHandler.onFailure { exception ->
                dismissLoading()
                showToastMessage(exception?.message)
            }
        }
    }

    /**
     * Handles the Google sign-in result when the request code matches. Every result, Google or
     * not, is then passed to the Facebook callback manager, which is how Facebook login results
     * reach their callback.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)

                if (account != null) {
                    // Stored before signing in so that registerUser can find the photo if Firebase
                    // reports a new user.
                    pictureUrl = account.photoUrl?.toString()
                    signInWithGoogle(account)
                } else {
                    showToast(R.string.authentication_failed)
                }

            } catch (e: ApiException) {
                // getResult throws ApiException when Google sign-in fails or is cancelled; both
                // cases show the same toast.
                showToast(R.string.google_sign_in_failed)
            }
        }

        mCallbackManager.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Sign-in and register open their own screens and leave this one on the back stack. The three
     * social buttons start their login flows, whose results arrive through the Facebook callback,
     * onActivityResult or onTextEntered.
     */
    override fun onClick(v: View) {

        var intent: Intent

        when (v.id) {
            R.id.tvSignIn -> {
                intent = Intent(this, SignInActivity::class.java)
                startActivity(intent)
            }

            R.id.tvRegister -> {
                intent = Intent(this, EmailRegisterActivity::class.java)
                startActivity(intent)
            }

            // Asks Facebook for the public profile and friends permissions. The result comes back
            // through onActivityResult to the callback registered in onCreate.
            R.id.tvFacebook -> LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile", "user_friends"))

            R.id.tvGoogle -> {
                val signInIntent = mGoogleSignInClient.signInIntent
                startActivityForResult(signInIntent, RC_SIGN_IN)
            }

            R.id.tvInstagram -> {
                // This activity is passed as the TextCallback, so the code the dialog collects
                // arrives in onTextEntered.
                val dialog = InstagramLoginDialog(this, this)
                dialog.setCancelable(true)
                dialog.show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_social_sign_up)

        // Configure Google Sign In
        val gsoBuilder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)

        // Without an ID token request, account.idToken would be null and signInWithGoogle could
        // not build a Firebase credential from it.
        gsoBuilder.requestIdToken(getString(R.string.default_web_client_id))

        gsoBuilder.requestEmail()

        val gso = gsoBuilder.build()

        mCallbackManager = CallbackManager.Factory.create()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        mAuth = FirebaseAuth.getInstance()

        findViewById<View>(R.id.tvRegister).setOnClickListener(this)
        findViewById<View>(R.id.tvFacebook).setOnClickListener(this)
        findViewById<View>(R.id.tvGoogle).setOnClickListener(this)
        findViewById<View>(R.id.tvInstagram).setOnClickListener(this)
        findViewById<View>(R.id.tvSignIn).setOnClickListener(this)

        val loginManager = LoginManager.getInstance()
        // The registration applies to the shared LoginManager, and it only fires once
        // mCallbackManager is fed results in onActivityResult. A cancelled login does nothing.
        loginManager.registerCallback(mCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                signInWithFacebook(loginResult.accessToken)
            }

            override fun onCancel() {
            }

            override fun onError(error: FacebookException) {
                showToastMessage(error.message)
            }
        })
    }

    /**
     * A signed-in user with a verified email skips this screen after markSignedIn. An anonymous
     * user has local onboarding data cleared and is signed out, so a later social login takes the
     * fresh sign-in path instead of linking. Any other unverified user stays here with a toast,
     * and any social login they start links to that account.
     */
    override fun onStart() {
        super.onStart()

        val firebaseUser = mAuth.currentUser

        if (firebaseUser != null) {
            if (firebaseUser.isEmailVerified) {
                markSignedIn()
                proceedToHome()
            } else {
                if (firebaseUser.isAnonymous) {
                    OnboardingPrefs.clearUserData(this)
                    OnboardingPrefs.clearPreferences(this)
                    FirebaseAuth.getInstance().signOut()
                } else {
                    showToast(R.string.email_address_not_verified)
                }
            }
        }
    }

    companion object {
        /**
         * Request code that ties the Google sign-in intent started in onClick to its result in
         * onActivityResult.
         */
        private const val RC_SIGN_IN = 9001
    }
}
