/*
 * Subclasses get a title-less dialog in the borderless theme. The style is fixed in onCreate,
 * which runs before onCreateDialog builds the window, and the cancel flags are applied again to
 * every dialog that is built.
 */
package com.cyrobex.tdlink.bm.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cyrobex.tdlink.bm.R;

/**
 * Base for borderless dialogs. By default they close on back and on a touch outside the dialog.
 */
public class NoFrameDialogFragmentBase extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragment-level flag. onCreateDialog also sets it on the Dialog object itself, together
        // with cancel on outside touch.
        setCancelable(true);
        setStyle(STYLE_NO_TITLE, R.style.Theme_NoBorderDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        // Set on each dialog creation, so every new dialog starts out cancelable.
        dlg.setCanceledOnTouchOutside(true);
        dlg.setCancelable(true);
        return dlg;
    }
}
