package net.fenvavo.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i_2;
import androidx.fragment.app.n;

import net.fenvavo.R;
import net.fenvavo.fragments.OnboardingFragment;

public final class OnboardingPagerAdapter extends n {
    public OnboardingPagerAdapter(final i_2 fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment a(final int position) {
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
        final OnboardingFragment onboardingFragment = new OnboardingFragment();
        onboardingFragment.setImageResource(imageRes);
        return onboardingFragment;
    }

    @Override
    public int getCount() {
        return 4;
    }
}
