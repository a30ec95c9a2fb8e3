/*
 * Decides whether to show a help dialog and shows it, remembering in shared preferences once the
 * user has finished it. showDialog consults needShow unless forced, creates the dialog with
 * mResult as its callback, and keeps it in frag while it is open. The callback dismisses the
 * dialog, clears frag so a later call can show it again, and stores the confirmed flag as true,
 * after which needShow returns false.
 */
package com.cyrobex.tdlink.bm.handlers;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.cyrobex.tdlink.bm.MainActivity;
import com.cyrobex.tdlink.bm.fragment.EulaDialogFragment;
import com.cyrobex.tdlink.bm.fragment.HelpTmDlg;
import com.cyrobex.tdlink.bm.util.SharePreferencesUtils;

public class TmHelpHandler {

    private static final String TM_HELP_CONFIRMED = "TM_HELP_CONFIRMED";

    private MainActivity activity;
    private FragmentManager fm;
    private HelpTmDlg frag;
    private EulaDialogFragment.onResult mResult = new EulaDialogFragment.onResult() {
        @Override
        public void onFinish(DialogFragment dialog, boolean success) {
            dialog.dismiss();
            frag = null;
            SharePreferencesUtils.setValueToSharedPreferences(activity,
                    TM_HELP_CONFIRMED, true);
        }
    };

    /**
     * Returns true when the key has never been written; otherwise the stored value is turned into
     * text and parsed, so only a stored true suppresses the dialog.
     */
    public boolean needShow(){
        if (SharePreferencesUtils.checkSharedPreferencesKey(activity, TM_HELP_CONFIRMED)) {
            Boolean confirmed = Boolean.valueOf(((SharePreferencesUtils.getValueFromSharedPreferences(activity,
                    TM_HELP_CONFIRMED, Boolean.valueOf(false)))).toString());
            return !confirmed;
        }
        return true;
    }

    public boolean showDialog(boolean force){
        if (force || needShow()) {
            // A non-null frag means a dialog from an earlier call is still open, so no second one
            // is stacked on it.
            if (frag != null)
                return false;
            frag = HelpTmDlg.newInstance(mResult);
            frag.setCancelable(true);
            frag.show(fm,"FRAGMENT_HELP_DIALOG");
            return true;
        }
        return false;
    }

    public TmHelpHandler(MainActivity context){
        activity = context;
        fm = context.getSupportFragmentManager();
    }
}
