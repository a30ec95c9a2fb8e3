/*
 * Base dialog fragment that sets a titleless full-screen style in onCreate, before any dialog is
 * built; subclasses have to call super.onCreate to get it.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cyrobex.tdlink.bm.R;

/**
 * 继承DialogFragment，加大了DailogStyle
 */
public class FullScreenDialogFragmentBase extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_FullScreenDialog);
    }
}
