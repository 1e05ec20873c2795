/*
 * Supplies a two-page fragment pager in which position 0 shows a SoloHostFragment and every other
 * position shows a GrowthHostFragment.
 */
package net.fenvavo.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import net.fenvavo.fragments.GrowthHostFragment;
import net.fenvavo.fragments.SoloHostFragment;

public final class FeedPagerAdapter extends FragmentPagerAdapter {
    public FeedPagerAdapter(final Context context, final FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(final int position) {
        Fragment fragment = null;
        // Position 1 and any other nonzero position build the same GrowthHostFragment; with a
        // count of 2, the pager only asks for positions 0 and 1.
        if (position != 0) {
            if (position != 1) {
                fragment = new GrowthHostFragment();
            }
            else {
                fragment = new GrowthHostFragment();
            }
        }
        else {
            fragment = new SoloHostFragment();
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
