/*
 * Same as FullScreenDialogFragmentBase except for the theme, Theme_FullScreenDialog2; subclasses
 * get it by calling super.onCreate.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cyrobex.tdlink.bm.R;

public class FullScreenDialogFragmentBase2 extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_FullScreenDialog2);
    }
}
