/*
 * Shows the Instagram OAuth authorize page in a WebView dialog and passes the returned
 * authorization code to a TextCallback. The WebViewClient watches navigation: a URL starting with
 * the redirect URL is intercepted and closes the dialog. A finished page whose URL contains the
 * host checked in onPageFinished has its code parsed out and sent to the listener.
 */
package net.fenvavo.util

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import net.fenvavo.R
import net.fenvavo.callbacks.TextCallback
import net.fenvavo.views.LollipopFixedWebView
import java.net.URLDecoder

class InstagramLoginDialog(context: Context, private val listener: TextCallback) : Dialog(context) {
    private val redirectUrl = context.resources.getString(R.string.redirect_url)
    /**
     * A system property named after the base-URL resource's entry name overrides that resource.
     * The app id, the redirect URL and the profile and media scopes are then appended as query
     * parameters.
     */
    private val authUrl = System.getProperty(context.resources.getResourceEntryName(R.string.insta_base_url), context.getString(R.string.insta_base_url)) +
            "oauth/authorize?app_id=" +
            context.getString(R.string.app_id) +
            "&redirect_uri=" +
            context.getString(R.string.redirect_url) +
            "&scope=user_profile,user_media&response_type=code"

    private val webViewClient = object: WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (url?.contains("l.instagram.com") == true) {
                val decodedUrl = URLDecoder.decode(url, "UTF-8")
                // Takes the text between code= and #_ in the decoded URL, so for ...code=abc#_ the
                // listener receives abc. Both markers must be present, in that order, for
                // substring to succeed.
                val code = decodedUrl.run {
                    val startIndex = indexOf("code=")
                    val subEndIndex = indexOf("#_")
                    substring(startIndex, subEndIndex).replace("code=", "")
                }
                listener.onTextEntered(code)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Returning true stops the WebView from loading the redirect itself.
            if (url?.startsWith(redirectUrl)!!) {
                dismiss()
                return true
            }
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_insta_login)
        val webView = findViewById<LollipopFixedWebView>(R.id.webView)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webView.loadUrl(authUrl)
        webView.webViewClient = webViewClient
    }
}
