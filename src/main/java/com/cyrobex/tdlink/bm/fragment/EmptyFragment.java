package com.cyrobex.tdlink.bm.fragment;

import android.support.v4.app.Fragment;

/**
 * Holds no view, because the default onCreateView returns null.
 */
public class EmptyFragment extends Fragment {
    public static EmptyFragment newInstance() {
        return new EmptyFragment();
    }
}
