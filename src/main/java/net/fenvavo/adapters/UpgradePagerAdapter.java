package net.fenvavo.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i_2;
import androidx.fragment.app.n;

import net.fenvavo.R;
import net.fenvavo.fragments.UpgradeFragment;

public final class UpgradePagerAdapter extends n {
    private final Context context;
    private final String message;

    public UpgradePagerAdapter(final Context context, final i_2 fragmentManager, final String message) {
        super(fragmentManager);
        this.context = context;
        this.message = message;
    }

    @Override
    public Fragment a(final int position) {
        final UpgradeFragment upgradeFragment = new UpgradeFragment();
        upgradeFragment.setSubscriptionType(this.message);
        return upgradeFragment;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return this.context.getString(R.string.upgrade);
    }
}
