/*
 * On API 21 and 22 the WebView is built on a fresh configuration context instead of the caller's;
 * other versions pass the caller's context unchanged.
 */
package net.fenvavo.views

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView

class LollipopFixedWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    WebView(fixedContext(context), attrs, defStyleAttr) {

    companion object {
        // The WebView of Android 5.0/5.1 can't read the resources of an AppCompat context
        private fun fixedContext(context: Context): Context =
            if (Build.VERSION.SDK_INT in 21..22) context.createConfigurationContext(Configuration()) else context
    }
}
