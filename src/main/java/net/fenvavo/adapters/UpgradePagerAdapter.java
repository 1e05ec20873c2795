/*
 * Supplies a one-page pager holding an UpgradeFragment. The plan string given to the constructor
 * is stored and handed to that fragment, and the page title comes from the upgrade string
 * resource.
 */
package net.fenvavo.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import net.fenvavo.R;
import net.fenvavo.fragments.UpgradeFragment;

public final class UpgradePagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    private final String selectedPlan;

    public UpgradePagerAdapter(final Context context, final FragmentManager fragmentManager, final String selectedPlan) {
        super(fragmentManager);
        this.context = context;
        this.selectedPlan = selectedPlan;
    }

    @Override
    public Fragment getItem(final int position) {
        final UpgradeFragment upgradeFragment = new UpgradeFragment();
        // Every position gets the same plan string captured at construction, so changing the plan
        // needs a new adapter.
        upgradeFragment.setSubscriptionSelected(this.selectedPlan);
        return upgradeFragment;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // The context is kept only for this lookup, and the title is the same for any position.
        return this.context.getString(R.string.upgrade);
    }
}
