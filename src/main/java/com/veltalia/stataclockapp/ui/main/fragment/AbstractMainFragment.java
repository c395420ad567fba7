/*
 * Base for the main screens that hides or shows the host's support action bar. The host must be an
 * AppCompatActivity, and each subclass's refresh reapplies its own title and toolbar state.
 */
package com.veltalia.stataclockapp.ui.main.fragment;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

public abstract class AbstractMainFragment extends Fragment {

    protected void hideToolbar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().hide();
    }

    protected void showToolbar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().show();
    }

    public abstract void refresh();
}
