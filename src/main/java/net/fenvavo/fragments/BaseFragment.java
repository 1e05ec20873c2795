package net.fenvavo.fragments;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment
{
    @Override
    public void Q() {
        super.Q();
        this.loadContent();
    }
    
    public void loadContent() {
        throw null;
    }
    
    protected final void showToast(final int messageRes) {
        Toast.makeText(this.j(), messageRes, 0).show();
    }
}
