/*
 * Shows the plan pages in a ViewPager with left and right arrow images that step between them. The
 * arrows start as they should for the first page. Arrow clicks change the pager's current item,
 * and a page-change listener then hides the left arrow on the first page and the right arrow on
 * the last. The caller must set subscriptionSelected before the view is created, because
 * onViewCreated reads it to pick the opening page.
 */
package net.fenvavo.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.viewpager.widget.ViewPager
import net.fenvavo.R
import net.fenvavo.adapters.FeedPagerAdapter
import net.fenvavo.util.PlanType

class UpgradeFragment : BaseFragment() {

    /**
     * Compared against PlanType names in onViewCreated; reading it there while unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var subscriptionSelected: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_upgrade, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This starting state matches page 0, which is also the fallback page chosen below.
        requireView().findViewById<ImageView>(R.id.ivLeftNav).isVisible = false
        requireView().findViewById<ImageView>(R.id.ivRightNnav).isVisible = true
        val adapter = FeedPagerAdapter(context!!, childFragmentManager)
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = adapter

        requireView().findViewById<ImageView>(R.id.ivLeftNav).setOnClickListener {
            var position = requireView().findViewById<ViewPager>(R.id.viewPager).currentItem
            // On the first page, position stays 0, so the pager is set to the page it is already
            // on.
            if (position > 0) position -= 1 else if (position != 0) return@setOnClickListener
            requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = position

        }

        requireView().findViewById<ImageView>(R.id.ivRightNnav).setOnClickListener {
            var position = requireView().findViewById<ViewPager>(R.id.viewPager).currentItem
            // There is no upper bound here: ViewPager keeps a set current item within its
            // adapter's range, and the right arrow is hidden on the last page.
            position += 1
            requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = position
        }

        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Pages between the first and the last leave both arrows as they were.
                if (position == 0) {
                    requireView().findViewById<ImageView>(R.id.ivLeftNav).isVisible = false
                    requireView().findViewById<ImageView>(R.id.ivRightNnav).isVisible = true
                } else if (position == adapter.count - 1) {
                    requireView().findViewById<ImageView>(R.id.ivLeftNav).isVisible = true
                    requireView().findViewById<ImageView>(R.id.ivRightNnav).isVisible = false
                }
            }

        })
        // select the plan's page once the listener is there, so that it sets the arrows
        if (subscriptionSelected == PlanType.SOLO.toString()) {
            requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        } else if (subscriptionSelected == PlanType.GROWTH.toString()) {
            // For example, with a two-page adapter GROWTH selects page 1, which equals count - 1,
            // so the listener shows the left arrow and hides the right one.
            requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        } else {
            requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        }
    }


}
