/*
 * Shows at most one DataProcessing loading dialog on the given FragmentManager, remembering it so
 * hideLoadingDlg can dismiss it and the next showLoadingDlg creates a fresh one; repeated show
 * calls while a dialog is held do nothing.
 */
package com.cyrobex.tdlink.bm.util;

import android.support.v4.app.FragmentManager;

import com.cyrobex.tdlink.bm.fragment.DataProcessing;

public class ProgUtils {
    private FragmentManager fm;
    private DataProcessing dlg;

    public ProgUtils(FragmentManager fm) {
        this.fm = fm;
    }

    public void showLoadingDlg() {
        if (dlg == null) {
            dlg = DataProcessing.newInstance("", "");
            dlg.show(fm, DataProcessing.TAG);
        }
    }

    public void hideLoadingDlg() {
        if (dlg != null) {
            dlg.dismiss();
            dlg = null;
        }
    }
}
