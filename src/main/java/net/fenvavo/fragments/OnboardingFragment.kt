/*
 * Displays one onboarding image, defaulting to ic_onboarding1, which a caller can replace through
 * setImageResId.
 */
package net.fenvavo.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat

import net.fenvavo.R

class OnboardingFragment : BaseFragment() {
    /**
     * Not saved in state, so a recreated fragment falls back to ic_onboarding1.
     */
    private var imageResId = R.drawable.ic_onboarding1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_onboarding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a context the image is not set and the layout's own content stays.
        if (context != null) {
            requireView().findViewById<ImageView>(R.id.ivOnBoarding).setImageDrawable(
                ContextCompat.getDrawable(
                    context!!, imageResId
                )
            )
        }
    }

    /**
     * Must be called before the view is created. A later call only takes effect when the view is
     * rebuilt.
     */
    fun setImageResId(resId: Int) {
        this.imageResId = resId
    }
}
