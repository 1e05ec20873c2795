/*
 * Supplies a four-page onboarding pager. Each page is a new OnboardingFragment, and its image is
 * chosen by position before the fragment is returned.
 */
package net.fenvavo.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import net.fenvavo.R;
import net.fenvavo.fragments.OnboardingFragment;

public final class OnboardingPagerAdapter extends FragmentPagerAdapter {
    public OnboardingPagerAdapter(final FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(final int position) {
        // Starting with the fourth image means position 3, and any position not matched below,
        // falls through the default branch and keeps it.
        int imageRes = R.drawable.ic_onboarding4;
        switch (position) {
            default: {
                break;
            }
            case 2: {
                imageRes = R.drawable.ic_onboarding3;
                break;
            }
            case 1: {
                imageRes = R.drawable.ic_onboarding2;
                break;
            }
            case 0:
                imageRes = R.drawable.ic_onboarding1;
                break;
        }
        // A new fragment is created on every call, and the image id is set on it before the pager
        // attaches it.
        final OnboardingFragment onboardingFragment = new OnboardingFragment();
        onboardingFragment.setImageResId(imageRes);
        return onboardingFragment;
    }

    @Override
    public int getCount() {
        return 4;
    }
}
