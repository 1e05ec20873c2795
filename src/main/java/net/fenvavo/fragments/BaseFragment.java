/*
 * Base fragment that calls the overridable loadContent on every resume, so subclasses refresh each
 * time they return to the foreground. It also shows short toasts from string resources.
 */
package net.fenvavo.fragments;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment
{
    @Override
    public void onResume() {
        super.onResume();
        this.loadContent();
    }
    
    public void loadContent() {
    }
    
    protected final void showToast(final int messageRes) {
        Toast.makeText(this.getContext(), messageRes, Toast.LENGTH_SHORT).show();
    }
}
